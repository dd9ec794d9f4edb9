/*
 * Edits a conference remark as a separate screen that returns a result. start passes in the
 * current remark. onCreate fills the input with it and puts the cursor at the end. The confirm
 * button hides the keyboard, then submitRemark returns the typed text with RESULT_OK.
 */
package com.pridarix.ui.conference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pridarix.BaseActivity;
import com.pridarix.R;

import app.logging.SystemUtils;

public class ConferenceRemarkEditorActivity extends BaseActivity {

    /**
     * The same key carries the remark in and the edited remark back out.
     */
    public static final String EXTRA_REMARK_CONTENT = "com.pridarix.ui.conference.ConferenceRemarkEditorActivity.EXTRA_REMARK_CONTENT";

    private EditText remarkInput;

    private void submitRemark() {
        // Cleared input is returned as an empty string.
        String content = remarkInput.getText().toString();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_REMARK_CONTENT, content);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public static void start(Activity activity,
                             String remark, int requestCode) {
        Intent intent = new Intent(activity, ConferenceRemarkEditorActivity.class);
        intent.putExtra(EXTRA_REMARK_CONTENT, remark);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_remark_editor);
        setTitle2("编辑备注");

        findViewById(R.id.remark_editor_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden before finishing so it does not stay on screen
                        // over the caller.
                        SystemUtils.hideKeyboard(activity);

                        submitRemark();
                    }
                });

        remarkInput = (EditText) findViewById(R.id.remark_editor_input);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String content = intent.getStringExtra(EXTRA_REMARK_CONTENT);
        // A null extra leaves the input empty. The cursor is moved only for non-empty text, where
        // it goes after the last character.
        remarkInput.setText(content);
        if (!TextUtils.isEmpty(content)) {
            remarkInput.setSelection(content.length());
        }
    }
}
