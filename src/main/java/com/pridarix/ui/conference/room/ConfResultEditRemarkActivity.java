/*
 * Lets the user edit a conference's notice text and upload it. start passes the conference id and
 * the current text as extras. onCreate fills the input with that text and keeps it as
 * originalContent; the text watcher and onBackPressed both compare the input against it to detect
 * unsaved edits. saveRemark sends the input through SessionManager.updateConference while a
 * loading dialog is shown, and closes the screen only when the update succeeds.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.DialogInterface;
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
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.request.MeetingBody;
import com.obvora.model.conference.SessionManager;

import androidx.appcompat.app.AlertDialog;

import app.net.callback.SessionAwareCallback;

public class ConfResultEditRemarkActivity extends BaseActivity {

    private static final String EXTRA_CONFERENCE_ID = "com.pridarix.ui.conference.room.ConfResultEditRemarkActivity.EXTRA_CONFERENCE_ID";

    private static final String EXTRA_CONTENT = "com.pridarix.ui.conference.room.ConfResultEditRemarkActivity.EXTRA_CONTENT";

    private EditText remarkInput;
    private Button saveButton;

    private String originalContent;
    private String conferenceId;

    /**
     * The whole input text is sent as the notice, even if it is empty. Each of the three callback
     * branches dismisses the loading dialog. On an API error the screen stays open with the edit
     * intact so the user can retry, while an expired session logs the user out instead.
     */
    private void saveRemark() {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        MeetingBody body = new MeetingBody();
        body.setNotice(remarkInput.getText().toString());
        SessionManager.getInstance().updateConference(conferenceId, body, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                dialog.dismiss();
                showToast("保存成功");
                finish();
            }
            @Override
            public void onApiError(int errCode, int errNative, String errMsg) {
                dialog.dismiss();
                showToast(errMsg);
            }

            @Override
            public void onSessionExpired(int errCode, int errNative, String errMsg) {
                dialog.dismiss();
                MainTabActivity.logout(activity);
            }
        });
    }

    /**
     * The content extra becomes the baseline that onCreate uses to detect unsaved changes.
     */
    public static void start(Context context, String confId, String content) {
        Intent intent = new Intent(context, ConfResultEditRemarkActivity.class);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_CONFERENCE_ID, confId);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // TextUtils.equals also treats two nulls as equal, so leaving with unchanged text exits at
        // once, without a prompt.
        if (TextUtils.equals(remarkInput.getText().toString(), originalContent)) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("温馨提示");
            builder.setMessage("文本已修改过，是否保存后再退出?");
            // Not cancelable, so the user must choose between saving and discarding. Choosing save
            // exits only after saveRemark succeeds, because its success callback calls finish.
            builder.setCancelable(false);
            builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveRemark();
                }
            });
            builder.setNegativeButton("不", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The qualified super call goes straight to the base back behaviour; calling
                    // this override again would only reopen the dialog, since the text still
                    // differs.
                    ConfResultEditRemarkActivity.super.onBackPressed();
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_result_remark_edit);
        setTitle2("编辑内容");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        remarkInput = (EditText) findViewById(R.id.et_conference_intro);
        // The watcher is registered before saveButton is looked up. That works because it fires
        // only when the text changes, and the first change is the setText below, which runs after
        // saveButton is assigned.
        remarkInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only while the text differs from the original; typing and then
                // deleting back to the original text disables it again.
                saveButton.setEnabled(!TextUtils.equals(s.toString(), originalContent));
            }
        });

        saveButton = (Button) findViewById(R.id.bt_save);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRemark();
            }
        });

        originalContent = intent.getStringExtra(EXTRA_CONTENT);
        conferenceId = intent.getStringExtra(EXTRA_CONFERENCE_ID);
        // This setText fires the watcher, which finds the text equal to the original and leaves
        // save disabled. setSelection then puts the cursor at the end.
        remarkInput.setText(originalContent);
        remarkInput.setSelection(originalContent.length());
    }
}
