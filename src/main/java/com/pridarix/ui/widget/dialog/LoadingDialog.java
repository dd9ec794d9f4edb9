/*
 * A loading dialog that the user cannot cancel, and whose dismiss tolerates being called when it
 * is not showing.
 */
package com.pridarix.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.pridarix.R;

import app.logging.LogUtils;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.MyRequestDialog);
    }

    @Override
    public void dismiss() {
        // Skips dismissing a hidden dialog, and logs an IllegalArgumentException from the window
        // instead of letting it reach the caller.
        try {
            if (isShowing()) {
                super.dismiss();
            }
        } catch (IllegalArgumentException e) {
            LogUtils.logWarning("LoadingDialog", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_loading);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
