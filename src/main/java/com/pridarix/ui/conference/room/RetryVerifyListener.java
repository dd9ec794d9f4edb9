/*
 * Retry button handler for a failed phone check: it calls verifyGuests again on the same owner
 * with the same pending guests, which shows a new loading dialog and creates a new callback.
 */
package com.pridarix.ui.conference.room;

import android.content.DialogInterface;

class RetryVerifyListener implements DialogInterface.OnClickListener {
    final PhoneVerifyCallback callback;

    RetryVerifyListener(PhoneVerifyCallback phoneCallback) {
        callback = phoneCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.owner.verifyGuests(callback.guests);
    }
}
