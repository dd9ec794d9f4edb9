/*
 * Shows a DateTimePicker limited to a range in milliseconds. The constructor validates and stores
 * the range and the start value, onCreate applies them to the picker, and OK reports the picked
 * time to the listener before closing.
 */
package com.pridarix.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pridarix.R;
import com.pridarix.ui.view.DateTimePicker;

public class DatePickerDialog extends Dialog {

    public interface OnDateSelectedListener {
        public void onDateSelected(long time);
    }

    private OnDateSelectedListener listener;

    private long minDate;
    private long maxDate;
    private long initDate;


    private DateTimePicker picker;

    public DatePickerDialog(Context context, OnDateSelectedListener listener, long minDate, long maxDate, long initDate) {
        super(context, R.style.RequestDialog);
        this.listener = listener;
        this.minDate = minDate;
        this.maxDate = maxDate;
        // An inverted range fails at construction, before anything is shown.
        if (minDate > maxDate) {
            throw new RuntimeException("minDate can not be greater than maxDate");
        }
        this.initDate = initDate;
        // The start value is clamped into the range; with min 1000 and max 2000, 500 becomes 1000
        // and 2500 becomes 2000.
        if (initDate < minDate) {
            this.initDate = minDate;
        }
        if (initDate > maxDate) {
            this.initDate = maxDate;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_date_picker_dialog);

        picker = (DateTimePicker) findViewById(R.id.picker);
        picker.setDateRange(minDate, maxDate);
        picker.setInit(initDate);

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.this.dismiss();
            }
        });
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel and OK both dismiss; only OK calls the listener, which may be null.
                if (listener != null) {
                    listener.onDateSelected(picker.getSelectedMillis());
                }
                DatePickerDialog.this.dismiss();
            }
        });
    }

}
