/*
 * Builds a message or one-line input dialog from its argument Bundle, read once in onCreateView.
 * onAttach takes the host activity as the AlertCustomCallback. onClick calls it only for the
 * submit button, passing the field text with the isContinue flag and the from tag read from the
 * arguments. onResume sizes the window, and show adds the fragment with a commit that tolerates
 * state loss.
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
import android.text.InputType;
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

/**
 * Message or single-input dialog. The arguments give the title, subtitle, button labels and an
 * optional hint; the text field shows only when the hint is non-empty. The positive button
 * reports the typed text with iscancel true, which is the only answer the host forwards.
 */
public class AlertCustomFragment extends DialogFragment implements View.OnClickListener {
    private AlertCustomCallback mListener;
    private Button buttonSubmit;
    private EditText editValue;
    private String from = "";
    private boolean isContinue;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // The cast fails when the activity does not implement the callback; the rethrown
            // message names the activity.
            try {
                mListener = (AlertCustomCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement AlertCustomCallback");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_alert_custom_popup, container);
        // Every text defaults to empty, so a missing key hides its view below instead of showing
        // null. isCancel stays true only when there are no arguments; with arguments but no
        // "isCancel" key, getBoolean gives false.
        String title = "", subtitle = "", cancel = "", submit = "", hintText = "", value = "";
        boolean isCancel = true;
        Bundle data = getArguments();
        if (data != null) {
            // Literal keys, as BaseActivity.showAlert writes them.
            title = data.getString("title", "");
            subtitle = data.getString("subtitle", "");
            cancel = data.getString("cancel", "");
            submit = data.getString("submit", "");
            hintText = data.getString("hintText", "");
            value = data.getString("editValue", "");
            from = data.getString("from", "");
            isContinue = data.getBoolean("isContinue");
            isCancel = data.getBoolean("isCancel");
        }
        // Drops the title bar and clears the window background, so only the layout's own shape
        // shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(isCancel);

        TextView tvHeading = view.findViewById(R.id.tvHeading);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        editValue = view.findViewById(R.id.editValue);
        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonSubmit = view.findViewById(R.id.buttonSubmit);
        buttonCancel.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);

        tvHeading.setText(title);
        tvTitle.setText(subtitle);
        tvTitle.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);
        // The text field is only offered when the caller gives a hint for it.
        if (hintText.length() > 0) {
            editValue.setHint(hintText);
            editValue.setText(value);
            // Moves the cursor past the prefilled text; a value of "abc" puts it at index 3.
            editValue.setSelection(editValue.getText().length());
            // The input is masked only when the hint equals the password string resource exactly;
            // any other hint keeps plain text.
            if (hintText.equals(getString(R.string.password))) {
                editValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        } else {
            editValue.setVisibility(View.GONE);
        }
        buttonSubmit.setText(submit);
        if (cancel.length() > 0) {
            buttonCancel.setText(cancel);
        } else {
            buttonCancel.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the positive button answers; the negative one just closes the dialog.
        if (v.equals(buttonSubmit)) {
            // A hidden field answers with an empty string, so a message-only dialog sends "".
            String value = editValue.getVisibility() == View.VISIBLE ? editValue.getText().toString() : "";
            mListener.onCustomCallback(value, true, isContinue, from);
        }
        // Both buttons close the dialog; for submit this runs after the callback has returned.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // The width is fixed to _250sdp and the height follows the content, applied each time
            // the dialog resumes.
            params.width = (int) getResources().getDimension(R.dimen._250sdp);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The commit allows state loss, so a call after the host saved its state does not throw
        // there; an IllegalStateException is only logged, and then no dialog appears.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    public interface AlertCustomCallback {
        /**
         * The four arguments mirror a submit press: the field text, true, the isContinue argument
         * and the from argument.
         */
        void onCustomCallback(String value, boolean iscancel, boolean isContinue, String from);
    }
}
