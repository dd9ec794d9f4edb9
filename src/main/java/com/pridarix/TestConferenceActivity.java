/*
 * Runs a repeating conference-creation test. The start button calls startTest, which saves a
 * running flag in SharedPreferences and asks SessionManager to create a conference call, opening
 * ConferenceMainTabActivity on success. When creation fails with an API error or an expired
 * session, the same saved flag decides whether repeatRunnable is posted to try again after
 * delayMillis. onRestart posts it again when the user comes back to this screen. stopTest clears
 * the flag and removes any pending retry, and onDestroy calls it, so a destroyed activity leaves
 * the flag false.
 */
package com.pridarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pridarix.model.ConferenceArgument;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import org.json.JSONObject;

public class TestConferenceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preference file and key for the running flag. Every read and write in this class uses this
     * same pair, so changing either one breaks resuming and retrying.
     */
    private static String runningKey = "KEY_RUNNING";
    private static String prefsName = "TestConferenceActivity";
    
    private Button startButton;
    private Button stopButton;
    
    
    /**
     * Delay before each retry or resume: a failure at time T leads to the next startTest at about
     * T+3000 ms.
     */
    private int delayMillis = 3000; //3秒
    private Handler handler = new Handler();
    /**
     * Posted only through handler, so handler.removeCallbacks in stopTest can cancel it before it
     * fires.
     */
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            startTest();
        }
    };




    /**
     * Keeps exactly one of the two buttons enabled, so a running test can only be stopped and an
     * idle one only started.
     */
    private void updateButtons(boolean running) {
        if(running) {
            startButton.setEnabled(false);            
            stopButton.setEnabled(true);
        } else {
            startButton.setEnabled(true);            
            stopButton.setEnabled(false);
        }
    }
    

    /**
     * Writes false with commit so the callbacks and onRestart, which read the preference again,
     * see the stop at once. Pending retries are dropped, but a create request already sent still
     * reaches its callback, which then finds the flag false and posts nothing.
     */
    private void stopTest() {
        updateButtons(false);
        getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(runningKey, false).commit();
        handler.removeCallbacks(repeatRunnable);        
    }

    private void startTest() {
        
        updateButtons(true);

        getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(runningKey, true).commit();


        SessionManager.getInstance().createConferenceCall("自动测试的会议", false, null,
                new SessionAwareCallback() {
            @Override
            public void onSuccess(String json) {
                String conferenceId = null;
                try {
                    // Reads confdoc.data.id from the response. If confdoc or data is absent,
                    // optJSONObject yields null and the next call throws. The exception is logged,
                    // conferenceId stays null, and the launch below still runs with it.
                    conferenceId = new JSONObject(json).optJSONObject("confdoc").optJSONObject("data").optString("id");
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }

                String hostId = SessionManager.getInstance().getUser().getUserId();
                String hostName = SessionManager.getInstance().getUser().getNickname();

                ConferenceMainTabActivity.launchConference(activity, new ConferenceArgument(conferenceId, hostId, hostName));
            }

            @Override
            public void onApiError(int flagCode, int errorCode, String errorMessage) {
                showToastMessage(errorMessage);
                // Retries only while the saved flag is still true, so a stop pressed during the
                // request ends the loop.
                if (TestConferenceActivity.this.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(runningKey, false))
                    handler.postDelayed(repeatRunnable, delayMillis);
            }

            @Override
            public void onSessionExpired(int errorCode, int taskId, String errorMessage) {
                showToastMessage(errorMessage);
                if (TestConferenceActivity.this.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(runningKey, false))
                    handler.postDelayed(repeatRunnable, delayMillis);
            }
        });

    }

    /**
     * Two presses within 2000 ms exit. A press at 10000 shows the toast and stores 10000; a press
     * at 11500 (difference 1500) finishes, while one at 12500 (difference 2500) shows the toast
     * again. Starting from 0 means the first press always shows the toast.
     */
    private long lastBackPressTime = 0;
    @Override
    public void onBackPressed() {
        long time = System.currentTimeMillis();
        if(time - lastBackPressTime > 2000) {
            lastBackPressTime = time;
            Toast.makeText(this, "再按一次，结束测试并退出", Toast.LENGTH_LONG).show();
        }
        else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(R.id.startButton == viewId) {
            startTest();
        }
        else if(R.id.stopButton == viewId) {
            stopTest();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_conference);

        startButton = (Button)findViewById(R.id.startButton);
        startButton.setOnClickListener(this);
        
        stopButton = (Button)findViewById(R.id.stopButton);
        stopButton.setOnClickListener(this);
        
        
        // Restores the button state from the saved flag rather than assuming the test is idle.
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean running = prefs.getBoolean(runningKey, false);

        updateButtons(running);
        
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean running = prefs.getBoolean(runningKey, false);

        // After the user returns from the opened conference screen, the loop goes on with the next
        // conference creation after delayMillis, unless a stop has been recorded.
        if(running)
            handler.postDelayed(repeatRunnable, delayMillis);
    }

    @Override
    protected void onDestroy() {
        // stopTest here leaves the flag false, so a new instance of this activity starts idle.
        super.onDestroy();
        stopTest();
    }
}
