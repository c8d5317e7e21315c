/*
 * Stand-in for the month and year picker's dialog fragment (com.github.dewinjm.monthyearpicker),
 * which no registry serves: shows a MonthYearPickerDialog opened at the given zero-based month
 * and year, and hands the picked date to the listener set on it.
 */
package com.github.dewinjm.monthyearpicker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MonthYearPickerDialogFragment extends DialogFragment {
    private static final String ARG_MONTH = "month";
    private static final String ARG_YEAR = "year";

    private MonthYearPickerDialog.OnDateSetListener onDateSetListener;

    public static MonthYearPickerDialogFragment getInstance(int month, int year) {
        MonthYearPickerDialogFragment fragment = new MonthYearPickerDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_MONTH, month);
        arguments.putInt(ARG_YEAR, year);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setOnDateSetListener(MonthYearPickerDialog.OnDateSetListener listener) {
        onDateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MonthYearPickerDialog(getActivity(), getArguments().getInt(ARG_MONTH),
                getArguments().getInt(ARG_YEAR), new MonthYearPickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int monthOfYear) {
                // read at the tap: PdfActivity sets the listener after show()
                if (onDateSetListener != null) {
                    onDateSetListener.onDateSet(year, monthOfYear);
                }
            }
        });
    }
}
