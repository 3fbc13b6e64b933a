package com.lanravio.kmeter.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.lanravio.kmeter.R;

import java.util.Calendar;

/**
 * Date picker dialog. The chosen date goes back to the host activity as dd/MM/yyyy text, the
 * form WVDateLib.serverFormat reads, together with the dialog's tag. With the argument show =
 * max_current no date after today can be picked.
 */
public class DatePickerFragmentDialogue extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerCallback mListener;

    public interface DatePickerCallback {
        void datePickerCallback(String date, int year, int month, int day, String tag);
    }

    /**
     * The host activity must implement DatePickerCallback, or attaching fails with
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            try {
                mListener = (DatePickerCallback) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement DatePickerCallback");
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Bundle args = getArguments();
        if (args != null && getString(R.string.max_current).equals(args.getString(getString(R.string.show)))) {
            dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        }
        return dialog;
    }

    /**
     * month is 0-based, as the picker gives it.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        if (mListener != null) {
            mListener.datePickerCallback(WVDateLib.format(WVDateLib.LOCAL_DATE, calendar.getTime()), year, month, day, getTag());
        }
    }
}
