/*
 * A non-cancelable AlertDialog that posts a delayed dismiss task on a Handler in show and removes
 * it in onStop, so a closed dialog is not dismissed again.
 */
package com.pridarix.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;

import app.notify.CrashLogger;

// Dismisses itself two seconds after being shown.
public class ShortTimedDialog extends androidx.appcompat.app.AlertDialog {

    private Handler handler = new Handler();

    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (isShowing()) {
                    dismiss();
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
        }
    };

    public ShortTimedDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(dismissTask);
    }

    @Override
    public void show() {
        super.show();
        // Each call to show posts a new task, and onStop removes every pending copy of it.
        handler.postDelayed(dismissTask, 2000);
    }
}
