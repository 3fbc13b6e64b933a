/*
 * Fields hold a working copy of the mode and the four values, loaded from shared preferences when
 * the view is built. Each click or Done first calls fetchValues, which copies the field's text
 * into the value of the mode still held in selectedValue, so edits land on the mode they were
 * typed for. Plus and minus step the shown value, the mode tabs load another stored value into the
 * field, and selectedView keeps selectedValue, the highlight and the title in step. The mode is
 * saved on every click; the four values are saved only on Done or submit, and submit also hands
 * them to the host Activity.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.utils.CommonMethods;

/**
 * Dialog that picks one stop condition for a set: reps (mode 0), time (1), power in W (2) or power
 * percent (3). The mode and the four values live in the "lanravio_preferences" store. textValue
 * always edits the value of the mode held in selectedValue.
 */
public class AlertSetUpStopFragment extends DialogFragment implements View.OnClickListener {
    private TextView textReps;
    private TextView textTime;
    private TextView textPowerW;
    private TextView textType;
    private TextView textPowerPercent;
    private TextView textValue;
    private TextView textPlus;
    private TextView textMinus;
    private Button buttonSubmit;
    private AlertSetUpStopCallback mListener;
    /**
     * Mode whose value textValue is editing; only selectedView assigns it, and every call passes
     * stopAtMode, so the two match after each mode change.
     */
    private int selectedValue;
    /**
     * Saved on its own by setStopAtMode, never by updateData.
     */
    private int stopAtMode;
    /**
     * Working copies of the four values; fetchValues updates one at a time and updateData writes
     * all four together.
     */
    private int stopAtReps;
    private int stopAtTime;
    private int stopAtPower;
    private int stopAtPercentPower;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null window is skipped here; onResume checks it again before sizing.
        Window window = getDialog().getWindow();
        if (window != null)
            window.setBackgroundDrawable(CommonMethods.getDrawableWrapper(getActivity(), android.R.color.transparent));
        View view = inflater.inflate(R.layout.view_alert_set_stop, container);
        getArguments();
        textType = view.findViewById(R.id.textType);
        textReps = view.findViewById(R.id.textReps);
        textReps.setOnClickListener(this);
        textTime = view.findViewById(R.id.textTime);
        textTime.setOnClickListener(this);
        textPowerW = view.findViewById(R.id.textPowerW);
        textPowerW.setOnClickListener(this);
        textPowerPercent = view.findViewById(R.id.textPowerPercent);
        textPowerPercent.setOnClickListener(this);
        textValue = view.findViewById(R.id.textValue);
        textValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the exact text "0" is cleared, so a zero value shows as an empty field,
                // which fetchValues and updateValues read as 1; "00" or "10" stay as typed. The
                // setText call re-enters this method with "", which does not match, so it does not
                // loop.
                if (s.toString().equals("0")) {
                    textValue.setText(s.toString().replace("0", ""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the typed value goes into the current mode and all four values are
                // saved, but the mode is not written here. Returning true consumes the action; any
                // other action returns false and gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getActivity() != null)
                        CommonMethods.closeKeyboard(getActivity(), textValue);
                    fetchValues();
                    updateData();
                    return true;
                }
                return false;
            }
        });
        textPlus = view.findViewById(R.id.textPlus);
        textPlus.setOnClickListener(this);
        textMinus = view.findViewById(R.id.textMinus);
        textMinus.setOnClickListener(this);
        buttonSubmit = view.findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(this);
        // Must come after every view lookup above, since it fills textValue and styles the tabs.
        loadData();
        return view;
    }

    /**
     * Reads the saved mode and values, shows the saved mode's value, then writes the mode back.
     * Missing keys read as 0, which the value field's watcher clears, so a first run opens on reps
     * with an empty value.
     */
    private void loadData() {
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
        stopAtMode = sharedPrefs.getInt("stop_at_mode", 0);
        stopAtReps = sharedPrefs.getInt("stop_at_reps", 0);
        stopAtTime = sharedPrefs.getInt("stop_at_time", 0);
        stopAtPower = sharedPrefs.getInt("stop_at_power", 0);
        stopAtPercentPower = sharedPrefs.getInt("stop_at_power_percent", 0);
        if (stopAtMode == 0) {
            stopAtMode = 0;
            textValue.setText(String.valueOf(stopAtReps));
            selectedView(stopAtMode, getString(R.string.reps_colon));
        } else if (stopAtMode == 1) {
            stopAtMode = 1;
            textValue.setText(String.valueOf(stopAtTime));
            selectedView(stopAtMode, getString(R.string.time_s));
        } else if (stopAtMode == 2) {
            stopAtMode = 2;
            textValue.setText(String.valueOf(stopAtPower));
            selectedView(stopAtMode, getString(R.string.min_power_w));
        } else {
            stopAtMode = 3;
            textValue.setText(String.valueOf(stopAtPercentPower));
            selectedView(stopAtMode, getString(R.string.min_power));
        }
        setStopAtMode();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host becomes the listener; with any other context mListener stays null.
        // A host Activity that does not implement AlertSetUpStopCallback makes this throw a
        // ClassCastException.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (AlertSetUpStopCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the window on every resume: width from the _280sdp dimension, height wrapping the
        // content.
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) getResources().getDimension(R.dimen._280sdp);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onClick(View view) {
        // Runs before any branch so the field's current text is stored into the mode still in
        // selectedValue. A mode tab then loads the new mode's value into the field, and
        // selectedView switches selectedValue only after that, so the old value is not lost.
        fetchValues();
        if (getActivity() != null)
            CommonMethods.closeKeyboard(getActivity(), textValue);
        // The step follows the mode active before this click: 5 for time, 10 for power W, 1 for
        // reps and power percent.
        int step = 1;
        switch (selectedValue) {
            case 1:
                step = 5;
                break;
            case 2:
                step = 10;
                break;
        }
        if (view.equals(buttonSubmit)) {
            // Saves the four values, passes them to the host with isSubmit true and closes;
            // setStopAtMode below still runs after dismiss.
            updateData();
            mListener.onSetUpStopCallback(stopAtReps, stopAtTime, stopAtPower, stopAtPercentPower, true);
            dismiss();
        } else if (view.equals(textPlus)) {
            updateValues(textValue, true, step);
        } else if (view.equals(textMinus)) {
            updateValues(textValue, false, step);
        } else if (view.equals(textReps)) {
            textValue.setText(String.valueOf(stopAtReps));
            stopAtMode = 0;
            selectedView(stopAtMode, getString(R.string.reps_colon));
        } else if (view.equals(textTime)) {
            textValue.setText(String.valueOf(stopAtTime));
            stopAtMode = 1;
            selectedView(stopAtMode, getString(R.string.time_s));
        } else if (view.equals(textPowerW)) {
            textValue.setText(String.valueOf(stopAtPower));
            stopAtMode = 2;
            selectedView(stopAtMode, getString(R.string.min_power_w));
        } else if (view.equals(textPowerPercent)) {
            textValue.setText(String.valueOf(stopAtPercentPower));
            stopAtMode = 3;
            selectedView(stopAtMode, getString(R.string.min_power));
        }
        // Saves the mode after every click, including plus, minus and submit, where it has not
        // changed.
        setStopAtMode();
    }

    /**
     * Writes the four values but not the mode; apply saves asynchronously.
     */
    private void updateData() {
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("stop_at_reps", stopAtReps);
        editor.putInt("stop_at_time", stopAtTime);
        editor.putInt("stop_at_power", stopAtPower);
        editor.putInt("stop_at_power_percent", stopAtPercentPower);
        editor.apply();
    }

    private void setStopAtMode() {
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("lanravio_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("stop_at_mode", stopAtMode);
        editor.apply();
    }

    private void fetchValues() {
        // An empty field counts as 1. Integer.valueOf throws NumberFormatException for text that
        // is not a decimal int, such as a number beyond Integer.MAX_VALUE.
        String value = textValue.getText().toString();
        if (value.equals("")) {
            value = "1";
        }
        // A selectedValue outside 0 to 3 changes none of the values.
        if (selectedValue == 0) {
            stopAtReps = Integer.valueOf(value);
        } else if (selectedValue == 1) {
            stopAtTime = Integer.valueOf(value);
        } else if (selectedValue == 2) {
            stopAtPower = Integer.valueOf(value);
        } else if (selectedValue == 3) {
            stopAtPercentPower = Integer.valueOf(value);
        }
    }

    /**
     * The parameter shadows the field and is copied into it first. All four tabs are cleared to
     * unselected with white text, then the tab for selectedValue is selected with black text; any
     * other number leaves no tab selected.
     */
    private void selectedView(int selectedValue, String title) {
        this.selectedValue = selectedValue;
        textType.setText(title);
        textReps.setSelected(false);
        textTime.setSelected(false);
        textPowerW.setSelected(false);
        textPowerPercent.setSelected(false);
        textReps.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
        textTime.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
        textPowerW.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
        textPowerPercent.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.white));
        if (selectedValue == 0) {
            textReps.setSelected(true);
            textReps.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
        } else if (selectedValue == 1) {
            textTime.setSelected(true);
            textTime.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
        } else if (selectedValue == 2) {
            textPowerW.setSelected(true);
            textPowerW.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
        } else if (selectedValue == 3) {
            textPowerPercent.setSelected(true);
            textPowerPercent.setTextColor(CommonMethods.getColorWrapper(getContext(), android.R.color.black));
        }
    }

    private void updateValues(TextView tv, boolean isIncrease, int step) {
        // An empty field becomes 1 before stepping, so plus on an empty reps field gives 2 and on
        // an empty time field gives 6.
        if (tv.getText().toString().equals("")) {
            tv.setText("1");
        }
        if (isIncrease) {
            // Plus adds the step to any value of 0 or more; a negative value is left as it is.
            if (Integer.valueOf(tv.getText().toString()) >= 0) {
                tv.setText(String.valueOf(Integer.valueOf(tv.getText().toString()) + step));
            }
        } else {
            // Minus applies only while the value exceeds the step, so it never reaches 0: time 7
            // minus 5 gives 2, but time 5 stays 5 and reps 1 stays 1.
            if (Integer.valueOf(tv.getText().toString()) > step) {
                tv.setText(String.valueOf(Integer.valueOf(tv.getText().toString()) - step));
            }
        }
        // Stores the new value into the current mode's field; nothing is saved until Done or
        // submit.
        fetchValues();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the dialog through a transaction committed with commitAllowingStateLoss, so a show
        // after the host has saved its state does not throw for that reason; an
        // IllegalStateException from the transaction is logged and the dialog is not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    /**
     * Called by this dialog only on submit, with isSubmit true and the four values; the mode is
     * not passed, only saved under "stop_at_mode".
     */
    public interface AlertSetUpStopCallback {
        void onSetUpStopCallback(int reps, int time, int power, int powerPercent, boolean isSubmit);
    }
}
