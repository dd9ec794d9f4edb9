/*
 * Lets the user edit a scheduled conference's subject and its privacy, mute-all and auto-record
 * switches, and cancel the conference. The starting values arrive as a SettingParams in the launch
 * intent. onCreate copies them into the views and keeps the object as the baseline. Every edit
 * calls updateSaveButtonState, which enables Save only while some view differs from that baseline.
 * Save sends all four current values to SessionManager.updateConference, and the end button asks
 * for confirmation before calling cancelSchedule; both show a loading dialog until their callback
 * runs and close the screen on success.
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
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.conference.request.MeetingBody;

import app.net.callback.PlainResultCallback;
import app.net.callback.SessionAwareCallback;

import java.io.Serializable;

public class ConferenceSettingActivity extends BaseActivity {
    /**
     * Intent extra key under which start() stores the SettingParams and onCreate reads them back.
     */
    private static final String EXTRA_SETTING_PARAMS = "com.pridarix.ui.conference.room.ConferenceSettingActivity.EXTRA_SETTING_PARAMS";

    private EditText subjectInput;
    private CheckBox privacyCheck;
    private CheckBox muteAllCheck;
    private CheckBox autoRecordCheck;
    private Button endButton;
    private Button saveButton;
    /**
     * Baseline from the launch intent; updateSaveButtonState compares the views against it, and
     * both server calls take the conference id from it.
     */
    private SettingParams params;

    /**
     * Launch helper; if params is null, onCreate finds no extra and finishes the activity at once.
     */
    public static void start(Context context, SettingParams params) {
        Intent intent = new Intent(context, ConferenceSettingActivity.class);
        intent.putExtra(EXTRA_SETTING_PARAMS, params);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_setting);
        setTitle2("活动设置");

        subjectInput = (EditText)findViewById(R.id.conf_setting_subject);
        // The watcher also fires when onCreate sets the initial subject below, so params must
        // already be assigned by then, which it is, or the comparison would have no baseline.
        subjectInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState();
            }
        });

        privacyCheck = (CheckBox)findViewById(R.id.conf_setting_private);
        // Click listeners rather than change listeners, so the setChecked calls in onCreate do not
        // trigger a recheck, while a user tap still does.
        privacyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSaveButtonState();
            }
        });

        muteAllCheck = (CheckBox)findViewById(R.id.conf_setting_mute);
        muteAllCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSaveButtonState();
            }
        });

        autoRecordCheck = (CheckBox)findViewById(R.id.conf_setting_auto_record);
        autoRecordCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSaveButtonState();
            }
        });

        endButton =(Button)findViewById(R.id.conf_setting_end);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmation dialog: title, message, "yes" and "no" buttons
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("温馨提示");
                builder.setMessage("您要取消本次活动吗？");
                // Only the positive button cancels the conference; the negative button has no
                // listener and just closes the dialog.
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelConference();
                    }
                });
                builder.setNegativeButton("否", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        saveButton = findViewById(R.id.conf_setting_save);
        // Starts disabled and becomes enabled only once a view differs from params; for example,
        // ticking privacy enables it, and unticking it again restores equality and disables it.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        // Without an intent or its params there is no baseline, so the screen closes instead of
        // showing empty fields.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Serializable param = intent.getSerializableExtra(EXTRA_SETTING_PARAMS);
        if (param == null) {
            finish();
            return;
        }

        params = (SettingParams)param;
        subjectInput.setText(params.subject);
        // Puts the cursor after the existing subject text.
        subjectInput.setSelection(params.subject.length());
        privacyCheck.setChecked(params.isPrivacy);
        muteAllCheck.setChecked(params.isMuteAll);
        autoRecordCheck.setChecked(params.isAutoRecord);
        // The end button is shown only when state equals 1; for any other state it is GONE and
        // takes no space.
        endButton.setVisibility(params.state == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables Save if any of the four values differs from its starting value; TextUtils.equals
     * compares the strings by content, so retyping the original subject counts as no change.
     */
    private void updateSaveButtonState() {
        boolean enableUpdate = !TextUtils.equals(subjectInput.getText().toString(), params.subject) ||
                privacyCheck.isChecked() != params.isPrivacy ||
                muteAllCheck.isChecked() != params.isMuteAll ||
                autoRecordCheck.isChecked() != params.isAutoRecord;
        saveButton.setEnabled(enableUpdate);
    }

    /**
     * An empty subject is rejected with a toast and nothing is sent; otherwise all four values,
     * changed or not, go out together in one MeetingBody.
     */
    private void saveSettings() {
        String subject = subjectInput.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            showToast("主题不可为空");
            return;
        }

        boolean autoRecord = autoRecordCheck.isChecked();
        boolean muteAll = muteAllCheck.isChecked();
        boolean privacy = privacyCheck.isChecked();

        MeetingBody body = new MeetingBody();
        body.setSubject(subject);
        body.setPrivacy(privacy);
        body.setAutoRecord(autoRecord);
        body.setMuteAll(muteAll);

        // The loading dialog is dismissed in each of the three callback paths, so a failed call
        // leaves the screen usable.
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        SessionManager.getInstance().updateConference(params.conferenceId, body, new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();

                // non-cancelable dialog that closes the screen
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("保存成功");
                builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Not cancelable, so back or an outside tap cannot close it; only the close button
                // does, and that finishes the activity.
                builder.setCancelable(false);
                builder.create().show();
            }

            @Override
            public void onApiError(int resultCode, int msgResId, String message) {
                loadingDialog.dismiss();
                showToast(message);
            }

            @Override
            public void onSessionExpired(int resultCode, int msgResId, String message) {
                loadingDialog.dismiss();
                // On an expired session the user is logged out instead of being shown the error
                // message.
                MainTabActivity.logout(activity);
            }
        });
    }

    /**
     * Reached only from the confirmation dialog; on success the activity finishes, on failure the
     * server message is toasted and the screen stays open.
     */
    private void cancelConference() {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        SessionManager.getInstance().cancelSchedule(params.conferenceId, new PlainResultCallback() {
            @Override
            public void onSuccess(String msg) {
                loadingDialog.dismiss();
                finish();
            }

            @Override
            public void onFailure(int resultCode, int msgResId, String message) {
                loadingDialog.dismiss();
                showToast(message);
            }
        });
    }

    /**
     * Immutable snapshot of the conference settings, Serializable so it can travel as an intent
     * extra; its fields double as the baseline for change detection.
     */
    public static class SettingParams implements Serializable {
        public final String subject;
        public final String conferenceId;
        /**
         * Read only in onCreate, where a value of 1 makes the end button visible.
         */
        public final int state;
        public final boolean isPrivacy;
        public final boolean isAutoRecord;
        public final boolean isMuteAll;

        public SettingParams(String subject,
                             String conferenceId,
                             int state,
                             boolean isPrivacy,
                             boolean isAutoRecord,
                             boolean isMuteAll) {
            this.subject = subject;
            this.conferenceId = conferenceId;
            this.state = state;
            this.isPrivacy = isPrivacy;
            this.isAutoRecord = isAutoRecord;
            this.isMuteAll = isMuteAll;
        }
    }
}
