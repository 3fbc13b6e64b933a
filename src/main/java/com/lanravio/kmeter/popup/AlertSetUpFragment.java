/*
 * Lets the user pick how many of five inertia sizes, from extra small to extra large, are in use,
 * and returns their weighted sum to the hosting activity. displayData loads the counts from the
 * lanravio_preferences store, defaulting to one large entry when all are zero, and shows them. The
 * plus and minus labels go through onClick to updateValues, which keeps the running count
 * inertiaTotal between 1 and maxTotal. Submit reads the shown counts back, saves them, builds the
 * total string and passes it with true to the callback before closing. Between load and submit,
 * the text views hold the working copy of the counts.
 */
package com.lanravio.kmeter.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.Constants;

public class AlertSetUpFragment extends DialogFragment implements View.OnClickListener {

    private AlertSetUpCallback mListener;
    private TextView textXSmallValue, textSmallValue, textMediumValue, textLargeValue, textXLargeValue,
            textXSmallMinus, textXSmallPlus, textSmallMinus, textSmallPlus, textMediumMinus, textMediumPlus,
            textLargeMinus, textLargePlus, textXLargeMinus, textXLargePlus;
    private Button buttonSubmit;
    /**
     * The weighted sum as text, rebuilt by submitAndDisplayData just before it is handed to the
     * callback.
     */
    private String total;
    /**
     * inertiaTotal is the sum of the five shown counts and maxTotal caps it; the initial 1 matches
     * the default of one large entry and is overwritten by displayData.
     */
    private int xSmallValue, smallValue, midValue, largeValue, xlargeValue, inertiaTotal = 1, maxTotal = 4;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background means only the layout's own shape is visible.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(CommonMethods.getDrawableWrapper(getActivity(), android.R.color.transparent));
        }
        View rootView = inflater.inflate(R.layout.view_setup_popup, container);

        getArguments();

        textXSmallValue = rootView.findViewById(R.id.textXSmallValue);
        textSmallValue = rootView.findViewById(R.id.textSmallValue);
        textMediumValue = rootView.findViewById(R.id.textMediumValue);
        textLargeValue = rootView.findViewById(R.id.textLargeValue);
        textXLargeValue = rootView.findViewById(R.id.textXLargeValue);

        textXSmallPlus = rootView.findViewById(R.id.textXSmallPlus);
        textXSmallPlus.setOnClickListener(this);

        textXSmallMinus = rootView.findViewById(R.id.textXSmallMinus);
        textXSmallMinus.setOnClickListener(this);

        textSmallPlus = rootView.findViewById(R.id.textSmallPlus);
        textSmallPlus.setOnClickListener(this);

        textSmallMinus = rootView.findViewById(R.id.textSmallMinus);
        textSmallMinus.setOnClickListener(this);

        textMediumPlus = rootView.findViewById(R.id.textMediumPlus);
        textMediumPlus.setOnClickListener(this);

        textMediumMinus = rootView.findViewById(R.id.textMediumMinus);
        textMediumMinus.setOnClickListener(this);

        textLargePlus = rootView.findViewById(R.id.textLargePlus);
        textLargePlus.setOnClickListener(this);

        textLargeMinus = rootView.findViewById(R.id.textLargeMinus);
        textLargeMinus.setOnClickListener(this);

        textXLargePlus = rootView.findViewById(R.id.textXLargePlus);
        textXLargePlus.setOnClickListener(this);

        textXLargeMinus = rootView.findViewById(R.id.textXLargeMinus);
        textXLargeMinus.setOnClickListener(this);

        buttonSubmit = rootView.findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(this);

        // Must run after every value view is found, since it writes the loaded counts into them.
        displayData();

        return rootView;
    }

    private void displayData() {
        // Each count is read with default 0, so a first run with nothing stored looks the same as
        // all counts saved as zero.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
        xSmallValue = sharedPref.getInt("inertia_xsmall", 0);
        smallValue = sharedPref.getInt("inertia_small", 0);
        midValue = sharedPref.getInt("inertia_mid", 0);
        largeValue = sharedPref.getInt("inertia_large", 0);
        xlargeValue = sharedPref.getInt("inertia_xlarge", 0);

        // At least one entry is required: with all five at zero, one large entry is written back
        // and shown, making the running count 1.
        if (xSmallValue == 0 && smallValue == 0 && midValue == 0 && largeValue == 0 && xlargeValue == 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("inertia_large", 1);
            editor.apply();
            largeValue = 1;
            inertiaTotal  = largeValue;
        } else {
            // Stored counts are summed as they are; for example, 1 small and 2 medium give
            // inertiaTotal 3.
            inertiaTotal = xSmallValue + smallValue + midValue + largeValue + xlargeValue;
        }

        textXSmallValue.setText(String.valueOf(xSmallValue));
        textSmallValue.setText(String.valueOf(smallValue));
        textMediumValue.setText(String.valueOf(midValue));
        textLargeValue.setText(String.valueOf(largeValue));
        textXLargeValue.setText(String.valueOf(xlargeValue));

        // Weighted sum of the selected counts, cut to three decimals
        total = ( xSmallValue * Constants.xSmall) +
                (smallValue * Constants.small) +
                (midValue * Constants.mid) +
                (largeValue * Constants.large) + (xlargeValue * Constants.xlarge) + "00000000000";
        // The appended zeros make sure at least three digits follow the decimal point, so
        // indexOf(".") + 4 stays inside the string; a sum that prints as 0.05 becomes
        // 0.0500000000000 and is cut to 0.050.
        if (total.length() > 5) {
            total = total.substring(0, (total.indexOf(".") + 4));
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is checked and stored; one that lacks the callback fails here at
        // attach time with a ClassCastException.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (AlertSetUpCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
            // Width is fixed to the _250sdp dimension while height wraps the content; this is set
            // in onResume, once the dialog window exists.
            wlp.width = (int) getResources().getDimension(R.dimen._250sdp);
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(wlp);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched against the stored fields, so each plus or minus label maps to the
        // value view beside it.
        if (v.equals(buttonSubmit)) {
            submitAndDisplayData();
            // submitAndDisplayData runs first, so the callback gets the total of the counts just
            // shown rather than the one from loading; isEdited is always true on this path.
            mListener.onSetUpCallback(total, true);
            dismiss();
        } else if (v.equals(textXSmallPlus)) {
            updateValues(textXSmallValue, true);
        } else if (v.equals(textXSmallMinus)) {
            updateValues(textXSmallValue, false);
        } else if (v.equals(textSmallPlus)) {
            updateValues(textSmallValue, true);
        } else if (v.equals(textSmallMinus)) {
            updateValues(textSmallValue, false);
        } else if (v.equals(textMediumPlus)) {
            updateValues(textMediumValue, true);
        } else if (v.equals(textMediumMinus)) {
            updateValues(textMediumValue, false);
        } else if (v.equals(textLargePlus)) {
            updateValues(textLargeValue, true);
        } else if (v.equals(textLargeMinus)) {
            updateValues(textLargeValue, false);
        } else if (v.equals(textXLargePlus)) {
            updateValues(textXLargeValue, true);
        } else if (v.equals(textXLargeMinus)) {
            updateValues(textXLargeValue, false);
        }
    }

    private void submitAndDisplayData() {
        // The shown texts are the current counts; updateValues only ever writes whole numbers into
        // them, so the parse holds.
        xSmallValue = Integer.valueOf(textXSmallValue.getText().toString());
        smallValue = Integer.valueOf(textSmallValue.getText().toString());
        midValue = Integer.valueOf(textMediumValue.getText().toString());
        largeValue = Integer.valueOf(textLargeValue.getText().toString());
        xlargeValue = Integer.valueOf(textXLargeValue.getText().toString());

        SharedPreferences sharedPref = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("inertia_xsmall", xSmallValue);
        editor.putInt("inertia_small", smallValue);
        editor.putInt("inertia_mid", midValue);
        editor.putInt("inertia_large", largeValue);
        editor.putInt("inertia_xlarge", xlargeValue);
        // apply() writes to disk asynchronously; the fields and total are already set, so the
        // callback does not wait on the store.
        editor.apply();

        total = Math.round((( xSmallValue * Constants.xSmall) + (smallValue * Constants.small) + (midValue * Constants.mid) + (largeValue * Constants.large) + (xlargeValue * Constants.xlarge)) * 1000) / 1000.0 + "";
        // Rounded to the three decimals the set-up shows, so floating noise neither cuts nor adds a
        // step: three medium entries give "0.075", one large entry "0.05". Such a string has at
        // most five characters, so the cut below keeps it whole.
        if (total.length() > 5) {
            total = total.substring(0, (total.indexOf(".") + 3));
        }

    }

    private void updateValues(TextView tvInertia, boolean incresevalue) {

        // These guards keep the running count within 1 to maxTotal: at a total of 1 a minus does
        // nothing, so the last entry cannot be removed, and at 4 a plus does nothing. For example,
        // counts 0, 1, 2, 0, 1 give a total of 4, so any plus is ignored until a minus brings it
        // to 3.
        if (!incresevalue && inertiaTotal == 1) {
            return;
        }
        else if (incresevalue && inertiaTotal == maxTotal) {
            return;
        }

        if (incresevalue) {
            // A plus always adds one to that size, since the shown counts are never negative.
            if (Integer.valueOf(tvInertia.getText().toString()) >= 0) {
                int val = Integer.valueOf(tvInertia.getText().toString()) + 1;
                inertiaTotal ++;
                tvInertia.setText(String.valueOf(val));
            }
        } else {
            // A minus on a size already at 0 is ignored and the running count is left unchanged,
            // which keeps the count and the shown values in step.
            if (Integer.valueOf(tvInertia.getText().toString()) > 0) {
                int val = Integer.valueOf(tvInertia.getText().toString()) - 1;
                inertiaTotal --;
                tvInertia.setText(String.valueOf(val));
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Same as the base show but committed allowing state loss; an IllegalStateException is
        // logged under this class's tag and the dialog is not shown.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
            Log.d("AlertSetUpFragment", "Exception", ignored);
        }
    }

    /**
     * Implemented by the host activity; total is the weighted-sum text and isEdited reports that
     * the set-up was submitted.
     */
    public interface AlertSetUpCallback {
        void onSetUpCallback(String total, boolean isEdited);
    }

}
