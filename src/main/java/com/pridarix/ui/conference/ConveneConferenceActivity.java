/*
 * Lets the signed-in user start a new conference under a subject line that is prefilled from their
 * nickname. The OK button only asks for the microphone permission. Once the permission base class
 * calls onMicPermitted, createConference sends SessionManager the subject, the auto-record setting
 * from ConferencePreferences and a DialinRequest for the user. A successful reply is parsed for
 * the new conference id, which opens ConferenceMainTabActivity and closes this screen. API errors
 * re-enable the button, and an expired session logs the user out.
 */
package com.pridarix.ui.conference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.preference.ConferencePreferences;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.ProductActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.DialinRequest;
import com.obvora.model.ItemArray;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;

import org.json.JSONObject;

public class ConveneConferenceActivity extends AbstractPermissionActivity {

    /**
     * Read once in onCreate from SessionManager, and reused to build the ConferenceArgument after
     * creation succeeds.
     */
    private UserInfo currentUser;
    private EditText etMeetingSubject;
    private Button btnOk;

    private void createConference() {
        // Stops before any dialog or request when checkNetwork fails, so the button stays as it
        // was.
        if (!checkNetwork()) {
            return;
        }

        String topic = etMeetingSubject.getText().toString();
        if (TextUtils.isEmpty(topic)) {
            showToastMessage("主题不可为空");
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // Disabled while the request is outstanding, so repeated taps cannot send several create
        // calls; onApiError and an offline reply turn it back on.
        btnOk.setEnabled(false);
        ItemArray items = new ItemArray();
        String userId = SessionManager.getInstance().getUser().getUserId();
        // The caller is the only entry in the participant list, as a DialinRequest keyed by their
        // user id.
        items.put(new DialinRequest(userId));
        boolean autoRecord = new ConferencePreferences(activity, userId).isAutoRecordEnabled();
        SessionManager.getInstance().createConferenceCall(topic, autoRecord, items, new
                SessionAwareCallback() {
                    @Override
                    public void onSuccess(String content) {
                        loadingDialog.dismiss();
                        // The network is checked again when the reply lands; if that check fails,
                        // the button is enabled again and nothing is launched.
                        if (!checkNetwork()) {
                            btnOk.setEnabled(true);
                            return;
                        }
                        try {
                            JSONObject jContent = new JSONObject(content);
                            // The new id sits at confdoc.data.id. A missing confdoc or data makes
                            // optJSONObject return null and the next call throw; the catch logs it
                            // and passes status 200 and reason -1 to the callback's inherited
                            // onFailure.
                            JSONObject jConfDoc = jContent.optJSONObject("confdoc");
                            JSONObject jData = jConfDoc.optJSONObject("data");
                            String conferenceId = jData.optString("id");
    
                            ConferenceArgument argument = new ConferenceArgument(conferenceId, currentUser.getUserId(), currentUser
                                    .getNickname());
                            ConferenceMainTabActivity.launchConference(activity, argument);
                            finish();
                        } catch (Exception e) {
                            CrashLogger.logException(e);
                            super.onFailure(200, -1, "数据解析错误");
                        }
                    }

                    @Override
                    public void onApiError(int statusCode, int reason, String content) {
                        loadingDialog.dismiss();
                        btnOk.setEnabled(true);
                        // Reason 40302 shows the reply text in a dialog whose positive button
                        // opens ProductActivity with the user's mobile number; any other reason
                        // shows the text as a toast.
                        if (reason == 40302) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(content);
                            builder.setPositiveButton("马上充值", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ProductActivity.start(activity, SessionManager.getInstance().getUser().getMobile());
                                }
                            });
                            builder.setNegativeButton("知道了", null);
                            builder.show();
                        } else {
                            showToastMessage(content);
                        }
                    }

                    @Override
                    public void onSessionExpired(int statusCode, int reason, String content) {
                        loadingDialog.dismiss();
                        // An expired session logs out through MainTabActivity and closes this
                        // screen, so the button is not re-enabled.
                        MainTabActivity.logout(activity);
                        finish();
                    }
                });
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ConveneConferenceActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onMicPermitted() {
        createConference();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convene_meeting_preview);
        setTitle3(R.string.meeting_preview_edit_conference);

        // Both guards run before currentUser is read, because the rest of onCreate dereferences
        // the session's user.
        if (getIntent() == null) {
            finish();
            return;
        }

        if (!SessionManager.getInstance().isValid()) {
            finish();
            return;
        }

        currentUser = SessionManager.getInstance().getUser();
        btnOk = (Button) findViewById(R.id.btn_ok);
        etMeetingSubject = (EditText)findViewById(R.id.et_meeting_subject);
        // The watcher keeps OK enabled only while the subject has at least one character.
        etMeetingSubject.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                btnOk.setEnabled(s.length() > 0);
            }
        });

        // setText fires the watcher above, so btnOk must already be found at this point. A
        // nickname such as "Li" gives a non-empty subject, so the button starts enabled, and
        // setSelection puts the cursor at the end.
        String topic = String.format("%s的会议", currentUser.getNickname());
        etMeetingSubject.setText(topic);
        etMeetingSubject.setSelection(etMeetingSubject.getText().length());
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks for the microphone permission; creation continues in onMicPermitted.
                requestMicPermission();
            }
        });
    }
}
