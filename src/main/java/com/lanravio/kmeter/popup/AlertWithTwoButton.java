/*
 * Shows a title, a heading and up to two text buttons whose labels come from the arguments, hiding
 * any button whose label is empty. A tap on either button marks it selected, reports its label,
 * the dialog, false and the "from" argument to the host Activity's AlertTwoButtonCallback, then
 * dismisses. The host can tell the buttons apart only by label, so two equal labels give identical
 * callbacks.
 */
package com.lanravio.kmeter.popup;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.TextView;

import com.lanravio.kmeter.R;

public class AlertWithTwoButton extends DialogFragment implements View.OnClickListener {
    private AlertTwoButtonCallback mListener;
    private TextView btn1;
    private TextView btn2;
    private View view1;
    private String clickedButton;
    private String title = "";
    private String heading = "";
    private String btn1Text = "";
    private String btn2Text = "";
    private String from = "";
    private Context context;
    private boolean showListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.view_alert_delete_training_popup, container);
        Bundle data = getArguments();
        if (data != null) {
            // Labels default to "" so a missing one hides its button rather than failing on
            // length() below; title, heading and from read as null when missing.
            btn1Text = data.getString(getResources().getString(R.string.btn1_text), "");
            btn2Text = data.getString(getResources().getString(R.string.btn2_text), "");
            from = data.getString(getResources().getString(R.string.from));
            title = data.getString(getResources().getString(R.string.title));
            heading = data.getString(getResources().getString(R.string.heading));
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tvHeading = view.findViewById(R.id.tvHeading);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        btn1 = view.findViewById(R.id.btn1);
        btn2 = view.findViewById(R.id.btn2);
        view1 = view.findViewById(R.id.view1);
        // btn1 starts in the selected state before any tap.
        btn1.setSelected(true);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);

        // All three start hidden and are shown only for non-empty labels; with both labels empty
        // no button is shown.
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        view1.setVisibility(View.GONE);
        if (btn1Text.length() > 0) {
            btn1.setVisibility(View.VISIBLE);
            btn1.setText(btn1Text);
        }
        if (btn2Text.length() > 0) {
            btn2.setVisibility(View.VISIBLE);
            btn2.setText(btn2Text);
        }
        // The divider is only shown when both buttons are visible
        if (btn1Text.length() > 0 && btn2Text.length() > 0) {
            view1.setVisibility(View.VISIBLE);
        }
        tvTitle.setText(title);
        tvHeading.setText(heading);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Only an Activity host becomes the listener; one that does not implement
        // AlertTwoButtonCallback makes this throw a ClassCastException.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                mListener = (AlertTwoButtonCallback) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnCompleteListener");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btn1)) {
            // The callback receives the dialog while it is still open, and dismiss runs only after
            // the callback returns; isDismiss is false in both branches.
            clickedButton = btn1Text;
            btn1.setSelected(true);
            btn2.setSelected(false);
            mListener.onAlertWithTwoButtonCallback(clickedButton, getDialog(), false, from);
            getDialog().dismiss();
        } else if (v.equals(btn2)) {
            clickedButton = btn2Text;
            btn2.setSelected(true);
            btn1.setSelected(false);
            mListener.onAlertWithTwoButtonCallback(clickedButton, getDialog(), false, from);
            getDialog().dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Width from the _250sdp dimension and height wrapping the content, applied on each
            // resume.
            params.width = (int) getResources().getDimension(R.dimen._250sdp);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits with commitAllowingStateLoss so a show after the host has saved its state does
        // not throw for that reason; an IllegalStateException is logged and nothing is shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    /**
     * value is the clicked button's label and from repeats the argument; this class always passes
     * false for isDismiss.
     */
    public interface AlertTwoButtonCallback {
        void onAlertWithTwoButtonCallback(String value, Dialog dialog, boolean isDismiss, String from);
    }
}
