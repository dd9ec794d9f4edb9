/*
 * Displays the conference summary passed in as an intent extra, and shows a fixed placeholder
 * message instead when the extra is missing, empty or the literal text "null".
 */
package com.pridarix.ui.conference;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;

public class ConferenceSummaryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_summary);
        setTitle2("会议纪要");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String summary = intent.getStringExtra("com.pridarix.ui.conference.ConferenceSummaryActivity.EXTRA_SUMMARY");
        TextView textView = (TextView) findViewById(R.id.et_content);
        // The literal "null" check also covers a summary that arrived as that text instead of real
        // content.
        if (TextUtils.isEmpty(summary) || TextUtils.equals(summary, "null")) {
            textView.setText("当前无会议纪要");
        } else {
            textView.setText(summary);
        }
    }
}
