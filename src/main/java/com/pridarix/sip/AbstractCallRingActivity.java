/*
 * Base for incoming-call screens. onCreate switches the window to full screen and onDestroy leaves
 * it, and the back key does nothing. The call notification is cancelled whenever the screen comes
 * back through onRestart or is destroyed. It also listens for audio focus and only logs each
 * change.
 */
package com.pridarix.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.pridarix.BaseActivity;

import app.logging.LogUtils;
import app.logging.WindowUtils;
import app.notify.NotificationHelper;

public abstract class AbstractCallRingActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onBackPressed() {
        // Don't call super
    }

    /**
     * onDestroy and onRestart both go through this method, so a subclass can override how the
     * notification is removed.
     */
    protected void cancelNotification() {
        NotificationHelper.cancelCallNotification(activity);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any value other than the four constants handled here is logged as an error.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            LogUtils.logWarning(tag, "AUDIOFOCUS_LOSS_TRANSIENT");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            LogUtils.logWarning(tag, "AUDIOFOCUS_GAIN");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            LogUtils.logWarning(tag, "AUDIOFOCUS_LOSS");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            LogUtils.logWarning(tag, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
        } else {
            LogUtils.logError(tag, "AUDIOFOCUS_LOSS_ERROR");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.enterFullScreen(activity);
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelNotification();
        WindowUtils.exitFullScreen(activity);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        cancelNotification();
    }

}
