/*
 * Lets the user edit a conference's summary and submit it to the server through SessionManager.
 * The save button is enabled only while the normalized text differs from the normalized original.
 * A successful submission closes the screen, while a failure leaves the user in the editor with a
 * toast.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionEndCallback;
import com.tornado.util.StringUtils;

public class ConfRoomSummaryEditorActivity extends BaseActivity {

    private static final String EXTRA_SUMMARY = "com.pridarix.ui.conference.room.ConfRoomSummaryEditorActivity.EXTRA_SUMMARY";
    private static final String EXTRA_CONF_ID = "com.pridarix.ui.conference.room.ConfRoomSummaryEditorActivity.EXTRA_CONF_ID";

    private String confId, originalSummary, normalizedSummary;
    private EditText summaryEdit;
    private Button saveButton;

    /**
     * Sends the text exactly as typed, not normalized; each of the three callbacks dismisses the
     * loading dialog, and only onComplete finishes the activity.
     */
    private void submitSummary() {
        final String summary = summaryEdit.getText().toString();
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();

        SessionManager.getInstance().updateSummary(confId, summary, new SessionEndCallback() {

            @Override
            public void onApiError(int apiCode, int code, String message) {
                dialog.dismiss();
                showToastMessage(message);
            }

            @Override
            public void onSessionExpired(int apiCode, int code, String message) {
                dialog.dismiss();
                showToastMessage(message);
            }

            @Override
            public void onComplete() {
                dialog.dismiss();
                showToastMessage("提交成功");
                finish();
            }
        });
    }

    public static void start(Context context, String confId, String summary) {
        Intent intent = new Intent(context, ConfRoomSummaryEditorActivity.class);
        intent.putExtra(EXTRA_SUMMARY, summary);
        intent.putExtra(EXTRA_CONF_ID, confId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conf_room_summary_editor);
        setTitle2("编辑纪要");

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        saveButton = findViewById(R.id.id_done_btn);
        summaryEdit = findViewById(R.id.modify_summary);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSummary();
            }
        });

        confId = intent.getStringExtra(EXTRA_CONF_ID);
        originalSummary = intent.getStringExtra(EXTRA_SUMMARY);

        // Computed once so that the watcher compares each edit against a fixed baseline; any text
        // that StringUtils.normalize maps to the same string counts as unchanged.
        normalizedSummary = StringUtils.normalize(originalSummary);

        // Added before setText so that the initial text fires the watcher, which finds no change
        // and disables the save button.
        summaryEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                saveButton.setEnabled(!TextUtils.equals(StringUtils.normalize(s.toString()), normalizedSummary));
            }
        });
        summaryEdit.setText(originalSummary);
        // Places the cursor after the existing text.
        summaryEdit.setSelection(originalSummary.length());
    }
}
