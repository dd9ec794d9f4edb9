/*
 * Joins an existing conference room by the number typed in. The join button is enabled once six or
 * more characters are entered and asks for the microphone permission; onMicPermitted then passes
 * the text to joinConference. The reply's admin flag decides which room screen opens with the
 * returned id. API errors appear in a dialog, and an expired session logs the user out.
 */
package com.pridarix.ui.conference;

import android.content.Context;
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
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.room.MeetingRoomForCommonActivity;
import com.pridarix.ui.conference.room.MeetingRoomForEnterpriseActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import org.json.JSONObject;

public class JoinConferenceActivity extends AbstractPermissionActivity {

    private  EditText etRoomId;
    private Button btnJoin;

    /**
     * Threshold of six characters: "12345" keeps the button disabled and "123456" enables it.
     */
    private SimpleTextWatcher watcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field, not s; both are the same text, since the watcher is attached only
            // to etRoomId.
            int length = etRoomId.getText().length();
            btnJoin.setEnabled(length >= 6);
        }
    };

    private void joinConference(String roomId) {
        // No network check here; the loading dialog stays up until one of the three callbacks
        // dismisses it.
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        SessionManager.getInstance().joinConference(roomId, null, new SessionAwareCallback() {
            @Override
            public void onSuccess(String content) {
                loadingDialog.dismiss();
                try {
                    JSONObject jResult = new JSONObject(content);
                    // When admin is true the enterprise room screen opens; when it is false or
                    // missing, optBoolean gives false and the common room screen opens. Both read
                    // the same id field.
                    boolean isOwner = jResult.optBoolean("admin");
                    if (isOwner) {
                        String id = jResult.optString("id");
                        MeetingRoomForEnterpriseActivity.startWithRoomId(activity, id);
                    } else {
                        String id = jResult.optString("id");
                        MeetingRoomForCommonActivity.launchWithRoomId(activity, id);
                    }
                    finish();
                } catch (Exception e) {
                    CrashLogger.logException(e);
                    showToastMessage("加入会客室失败");
                }
            }

            @Override
            public void onApiError(int statusCode, int reason, String content) {
                loadingDialog.dismiss();
                // Errors go to a dialog with only a close button, and the entered number is kept.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(content);
                builder.setPositiveButton("关闭", null);
                builder.show();
            }

            @Override
            public void onSessionExpired(int statusCode, int reason, String content) {
                loadingDialog.dismiss();
                MainTabActivity.logout(activity);
                finish();
            }
        });
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, JoinConferenceActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onMicPermitted() {
        String roomId = etRoomId.getText().toString();
        // An empty entry is rejected with a toast before any request is sent.
        if (TextUtils.isEmpty(roomId)) {
            showToastMessage("请输入会客室编号");
            return;
        }

        joinConference(roomId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_conference);
        setTitle3(R.string.title_join_conference);

        etRoomId = (EditText) findViewById(R.id.et_room_id);
        // The watcher reads btnJoin, which is found two lines below; the text cannot change before
        // then.
        etRoomId.addTextChangedListener(watcher);

        btnJoin = (Button) findViewById(R.id.btn_join);
        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMicPermission();
            }
        });
    }
}
