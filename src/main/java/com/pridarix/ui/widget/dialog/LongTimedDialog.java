/*
 * An AlertDialog the user cannot cancel, which schedules its own dismissal on a Handler when it is
 * shown and drops that pending task in onStop.
 */
package com.pridarix.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;

import app.notify.CrashLogger;

// Dismisses itself three seconds after being shown.
public class LongTimedDialog extends androidx.appcompat.app.AlertDialog {

    private Handler handler = new Handler();

    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The check and the catch keep a late task from failing if the dialog was already
                // closed; errors are logged, not thrown.
                if (isShowing()) {
                    dismiss();
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
        }
    };

    public LongTimedDialog(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(dismissTask);
    }

    @Override
    public void show() {
        super.show();
        handler.postDelayed(dismissTask, 3000);
    }

}
