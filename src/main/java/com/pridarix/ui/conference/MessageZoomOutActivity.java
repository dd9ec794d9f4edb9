/*
 * Shows one message string full screen, passed in by showMessage through an intent extra; the
 * screen closes at once when there is no intent or the text is null or empty.
 */
package com.pridarix.ui.conference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;

public class MessageZoomOutActivity extends BaseActivity {

    /**
     * Key under which showMessage stores the text and onCreate reads it back.
     */
    private static final String EXTRA_MESSAGE = "com.pridarix.ui.conference.MessageZoomOutActivity.EXTRA_MESSAGE";

    public static void showMessage(Context context, String content) {
        Intent intent = new Intent(context, MessageZoomOutActivity.class);
        intent.putExtra(EXTRA_MESSAGE, content);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_zoom_out);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String text = intent.getStringExtra(EXTRA_MESSAGE);
        // With nothing to show, the screen finishes instead of showing an empty view.
        if (TextUtils.isEmpty(text)) {
            finish();
        } else {
            TextView tvText = (TextView) findViewById(R.id.tv_text);
            tvText.setText(text);
        }
    }
}
