/*
 * Shows a dialog that asks for one e-mail address and returns it to the host activity through
 * AlertClientCallback. onCreateView reads the labels and flags from the arguments, hides the
 * subtitle and the cancel button when their text is empty, and wires both buttons to onClick. A
 * submit is reported only after WValidationLib accepts the field. The dialog then closes, passing
 * back the trimmed address with the isActive and from values it was opened with.
 */
package com.lanravio.kmeter.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.utils.WValidationLib;

/**
 * Dialog asking for the e-mail address of a coach or client to invite. The host forwards every
 * answer as an add request, so it is only called back on a submit with a valid address.
 */
public class AlertClientFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onAttach when the host is an Activity; onClick uses it only after a valid submit.
     */
    private AlertClientCallback mListener;
    private Button buttonSubmit;
    private Button buttonCancel;
    private EditText editEmail;
    /**
     * Returned unchanged in the callback, so the host can tell which request this answer belongs
     * to.
     */
    private String from = "";
    /**
     * Filled from the "isContinue" argument and returned as the callback's isActive.
     */
    private boolean isActive;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (AlertClientCallback) activity;
            } catch (ClassCastException e) {
                // Rethrown with the activity's name, so a host without the interface fails when
                // the dialog attaches rather than on the first submit.
                throw new ClassCastException(activity.toString() + " must implement AlertClientCallback");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_alert_client_popup, container);
        String title = "", subtitle = "", cancel = "", submit = "", hintText = "";
        // True only when there are no arguments; with arguments, a missing "isCancel" key reads as
        // false and the dialog cannot be dismissed by back or an outside touch.
        boolean isCancel = true;
        Bundle data = getArguments();
        if (data != null) {
            // Literal keys, as BaseActivity.showClientAlert writes them.
            title = data.getString("title", "");
            subtitle = data.getString("subtitle", "");
            cancel = data.getString("cancel", "");
            submit = data.getString("submit", "");
            hintText = data.getString("hintText", "");
            from = data.getString("from", "");
            isActive = data.getBoolean("isContinue");
            isCancel = data.getBoolean("isCancel");
        }
        // The dialog already exists here but has no content yet, which requestWindowFeature
        // requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Applied after the arguments are read, so the flag from the Bundle decides whether back
        // and outside touches close the dialog.
        setCancelable(isCancel);

        TextView tvHeading = view.findViewById(R.id.tvHeading);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        editEmail = view.findViewById(R.id.editEmail);
        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonSubmit = view.findViewById(R.id.buttonSubmit);
        buttonCancel.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);

        tvHeading.setText(title);
        tvTitle.setText(subtitle);
        // GONE rather than INVISIBLE, so an empty subtitle takes no space.
        tvTitle.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);
        editEmail.setHint(hintText);
        buttonSubmit.setText(submit);
        // With an empty cancel label the button is hidden, and only a valid submit (or back, if
        // cancelable) closes the dialog.
        if (cancel.length() > 0) {
            buttonCancel.setText(cancel);
        } else {
            buttonCancel.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(buttonSubmit)) {
            // An empty or malformed address keeps the dialog open with the error on the field.
            if (WValidationLib.isEmailAddress(editEmail, getString(R.string.enter_email), getString(R.string.enter_email_valid), true)) {
                mListener.onClientCallback("", editEmail.getText().toString().trim(), true, isActive, from);
                dismiss();
            }
        } else if (v.equals(buttonCancel)) {
            dismiss();
        }
    }

    /**
     * Width is fixed to _250sdp and height wraps the content, applied on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // getDimension returns pixels as a float; the cast drops the fraction.
            params.width = (int) getResources().getDimension(R.dimen._250sdp);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    /**
     * commitAllowingStateLoss lets the dialog be added after the host has saved its state. An
     * IllegalStateException is only logged.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            // Added without a container, so the fragment shows only as a dialog and can later be
            // found by its tag.
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    public interface AlertClientCallback {
        void onClientCallback(String id, String name, boolean iscancel, boolean isActive, String from);
    }
}
