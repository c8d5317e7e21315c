/*
 * Stand-in for the month and year picker (com.github.dewinjm.monthyearpicker), which no registry
 * serves: a dialog with a month wheel and a year wheel; its OK button hands the picked year and
 * zero-based month to the OnDateSetListener.
 */
package com.github.dewinjm.monthyearpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;

/**
 * Month labels come from the default locale's short month names, and the year wheel spans 1990 to
 * 2100. A year or month outside those ranges is clamped by NumberPicker. Cancel has no listener,
 * so it just dismisses the dialog.
 */
public class MonthYearPickerDialog extends AlertDialog {
    private static final int FIRST_YEAR = 1990;
    private static final int LAST_YEAR = 2100;

    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear);
    }

    MonthYearPickerDialog(Context context, int month, int year, final OnDateSetListener listener) {
        super(context);
        final NumberPicker monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(DateFormatSymbols.getInstance().getShortMonths());
        monthPicker.setValue(month);
        final NumberPicker yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(FIRST_YEAR);
        yearPicker.setMaxValue(LAST_YEAR);
        yearPicker.setValue(year);
        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.addView(monthPicker);
        wheels.addView(yearPicker);
        setView(wheels);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDateSet(yearPicker.getValue(), monthPicker.getValue());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
