/*
 * Displays a short message passed in the intent and closes itself three seconds later through a
 * main-looper handler. Pressing back cancels that pending close before the normal back handling,
 * so finish is not requested a second time.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.pridarix.R;

public class RedPacketActivity extends Activity {

    private static final int MSG_FINISH = 0x0100;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FINISH) {
                finish();
            } else {
                super.handleMessage(msg);
            }
        }
    };

    @Override
    public void onBackPressed() {
        handler.removeMessages(MSG_FINISH);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet);

        // A null intent leaves the message blank and arms no timer, so the screen stays open until
        // the user goes back.
        Intent intent = getIntent();
        // On every creation, including recreation, the message is set and the auto-close timer armed.
        if (intent != null) {
            TextView message = (TextView) findViewById(R.id.txt_who);
            String content = intent.getStringExtra("extra_red_packet_msg");
            message.setText(content);
            handler.sendEmptyMessageDelayed(MSG_FINISH, 3000);
        }
    }

}
