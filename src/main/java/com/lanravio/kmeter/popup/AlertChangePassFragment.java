/*
 * The host activity must implement AlertPasswordCallback. onAttach fetches it, onCreateView wires
 * both buttons to onClick, and onClick reports back and then closes the dialog. onResume sizes the
 * window each time the dialog comes back, and show adds the dialog without needing the host's
 * state to be unsaved.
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

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.utils.WValidationLib;

/**
 * Dialog for changing the password: old password, new password and its confirmation. A valid
 * submit reports the new password as value and the old one as fromWhere; cancel reports empty
 * values with isSubmit false.
 */
public class AlertChangePassFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set only in onAttach from the host activity; both buttons report through it.
     */
    private AlertPasswordCallback mListener;
    private Button buttonSubmit;
    private Button buttonCancel;
    private EditText editOldPassword;
    private EditText editNewPassword;
    private EditText editConfirmPassword;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here at attach, with a message naming
        // the activity, instead of at the first click.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (AlertPasswordCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement AlertPasswordCallback");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_alert_change_pass_popup, container);
        // The title bar is dropped and the window background made transparent, so only the
        // layout's own background shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        editOldPassword = view.findViewById(R.id.editOldPassword);
        editNewPassword = view.findViewById(R.id.editNewPassword);
        editConfirmPassword = view.findViewById(R.id.editConfirmPassword);
        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonSubmit = view.findViewById(R.id.buttonSubmit);
        buttonCancel.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons, so the clicked view is matched by identity.
        if (v.equals(buttonSubmit)) {
            // The first failing field shows its error and the dialog stays open.
            if (WValidationLib.isEmpty(editOldPassword, getString(R.string.empty_password), true)
                    && WValidationLib.isConfirmPasswordValidation(editNewPassword, editConfirmPassword, getString(R.string.empty_password), getString(R.string.empty_confirm_password), getString(R.string.password_msg), getString(R.string.password_not_match), true)) {
                // The new password comes first and the old one second, both trimmed, with true
                // marking a submit.
                mListener.onChangeCallback(editNewPassword.getText().toString().trim(), editOldPassword.getText().toString().trim(), true);
                // The listener is called before dismiss, so the host has the values while the
                // dialog is still attached.
                dismiss();
            }
        } else if (v.equals(buttonCancel)) {
            // Cancel sends empty strings, so receivers should branch on the flag rather than on
            // the strings.
            mListener.onChangeCallback("", "", false);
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
            // getDimension returns pixels as a float, and the cast cuts off the fraction, e.g.
            // 312.5 becomes 312.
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
            // The dialog is added with the tag given but is not put on the back stack.
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    /**
     * The host activity implements this to receive both the submit and the cancel result.
     */
    public interface AlertPasswordCallback {
        void onChangeCallback(String value, String fromWhere, boolean isSubmit);
    }
}
