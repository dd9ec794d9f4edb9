/*
 * A two-button confirmation dialog: onCreate wires both buttons to onClick, which tells them apart
 * by view id, and only the OK path runs the optional OnConfirmListener before dismissing.
 */
package com.pridarix.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pridarix.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private OnConfirmListener callback = null;

    public ConfirmDialog(Context context) {
        this(context, R.style.RequestDialog);
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Returns the dialog itself so the call can be chained with show().
     */
    public ConfirmDialog setCallback(OnConfirmListener callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirmOkButton:
                if (callback != null) {
                    // The listener runs before dismiss, while the dialog is still showing.
                    callback.onConfirm();
                }
                dismiss();
                break;
            case R.id.confirmCancelButton:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_confirm_dialog);
        findViewById(R.id.confirmCancelButton).setOnClickListener(this);
        findViewById(R.id.confirmOkButton).setOnClickListener(this);
        // The back key and taps outside do not close it, so the user leaves through one of the two
        // buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public interface OnConfirmListener {

        void onConfirm();

    }

}
