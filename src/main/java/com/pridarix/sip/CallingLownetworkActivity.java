/*
 * Shows an incoming-call notice for a caller, counting down ten seconds while playing the
 * low_network sound once and vibrating in a repeating pattern. It closes itself when the countdown
 * ends or when the phone's call state turns ringing or off-hook. onCreate starts the countdown,
 * sound, vibration, screen lock and call-state listener, and onDestroy stops each of them, so
 * anything added to one must be undone in the other.
 */
package com.pridarix.sip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.tornado.util.ScreenLock;

import app.logging.LogUtils;

public class CallingLownetworkActivity extends BaseActivity {

    private TextView countdownView;

    /**
     * A real ringing or answered phone call ends this screen; the idle state is only logged.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    //等待接听-电话挂断
                    LogUtils.logInfo(tag, "state：挂断");
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    //响铃:来电听筒，来电响铃过程
                    LogUtils.logInfo(tag, "state：响铃");

                    if (!isFinishing()) {
                        finish();
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //接听，来电挂机过程或者往外拨号的过程
                    LogUtils.logInfo(tag, "state：接听");

                    if (!isFinishing()) {
                        finish();
                    }
                    break;
            }
        }
    };
    private TelephonyManager telephonyManager;
    /**
     * Starts at 10 and is decremented once per second by countdownHandler, then shown in
     * countdownView.
     */
    private int secondsLeft = 10;

    private MediaPlayer ringPlayer = null;

    private int COUNTDOWN_MSG = 0x0100;

    /**
     * Each COUNTDOWN_MSG decrements and redisplays the counter, then reschedules itself one second
     * later until the value reaches 0, when the activity finishes. Starting from 10, the screen
     * shows 10, 9, down to 0 and closes about ten seconds after onCreate.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COUNTDOWN_MSG) {
                --secondsLeft;
                countdownView.setText(String.valueOf(secondsLeft));

                if (secondsLeft > 0) {
                    countdownHandler.sendEmptyMessageDelayed(COUNTDOWN_MSG, 1000);
                } else {
                    finish();
                }

            } else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so a non-activity context can start the screen; of the three
     * extras, only the caller name is read in onCreate.
     */
    public static void launch(Context context, String callUri, String callerId, String callerName) {
        Intent intent = new Intent(context, CallingLownetworkActivity.class);
        intent.putExtra("CallingLownetworkActivity.caller.uri", callUri);
        intent.putExtra("CallingLownetworkActivity.caller.id", callerId);
        intent.putExtra("CallingLownetworkActivity.caller.name", callerName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Left empty so the back key cannot dismiss the screen; it ends only through the countdown or
     * a phone call state change.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_lownetwork);

        Intent intent = getIntent();
        String callerName = (intent == null ? null : intent.getStringExtra("CallingLownetworkActivity.caller.name"));
        // Without a caller name the activity finishes before acquiring the screen lock or starting
        // any sound, vibration or timer.
        if (TextUtils.isEmpty(callerName)) {
            finish();
            return;
        }

        ScreenLock.acquire(activity);

        TextView callerView = (TextView) findViewById(R.id.caller_txtview);
        callerView.setText(callerName + " 呼入...");

        countdownView = (TextView) findViewById(R.id.countdown_txtview);
        countdownView.setText(String.valueOf(secondsLeft));
        countdownHandler.sendEmptyMessageDelayed(COUNTDOWN_MSG, 1000);

        ringPlayer = MediaPlayer.create(activity, R.raw.low_network);
        // MediaPlayer.create returns null when the sound cannot be prepared, so playback is
        // skipped in that case.
        if(ringPlayer != null) {
            ringPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ringPlayer.setLooping(false);
            ringPlayer.start();
        }

        Vibrator vibrator = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
        // Waits 0 ms, vibrates 1000 ms, then pauses 800 ms; repeat index 0 loops the pattern until
        // vibrator.cancel in onDestroy.
        long[] pattern = {0, 1000, 800};
        vibrator.vibrate(pattern, 0);

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ScreenLock.release(activity);

        // Removing pending messages stops the handler from rescheduling itself or calling finish
        // after the activity is destroyed.
        countdownHandler.removeMessages(COUNTDOWN_MSG);

        if (null != ringPlayer) {
            if (ringPlayer.isPlaying()) {
                ringPlayer.stop();
            }
            ringPlayer.release();
        }

        Vibrator vibrator = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
        vibrator.cancel();

        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
