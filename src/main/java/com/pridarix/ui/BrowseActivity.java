package com.pridarix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.obvora.model.conference.SessionManager;
import com.fenlanix.voip.model.VoIPServiceWrapper;

import app.logging.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseActivity extends BaseActivity {

    private VoIPServiceWrapper sipClient;
    private String confId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        String data = intent.getDataString();

        if (TextUtils.isEmpty(data)) {
            finish();
            return;
        }

        if (!data.startsWith("pridarix://")) {
            finish();
            return;
        }

        // replace removes every occurrence of the scheme text, not only the leading one, before
        // decoding.
        data = data.replace("pridarix://", "");
        byte[] byteData;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is handled
            // the same way as a JSON parse error below.
            byteData = Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            showToast("数据解析错误！");
            startActivity(new Intent(activity, SplashActivity.class));
            finish();
            return;
        }
        // new String uses the platform default charset to turn the decoded bytes back into JSON
        // text.
        data = new String(byteData);

        LogUtils.logInfo(tag, data);

        try {
            JSONObject jsonData = new JSONObject(data);
            confId = jsonData.optString("confid");
        } catch (JSONException e) {
            e.printStackTrace();

            showToast("数据解析错误！");
            startActivity(new Intent(activity, SplashActivity.class));
            finish();
            return;
        }

        sipClient = new VoIPServiceWrapper(this);
        sipClient.setListener(new VoIPServiceWrapper.ConnectionCallback() {
            @Override
            public void onConnected() {
                // confId is checked here rather than right after parsing, since optString yields
                // an empty string when the key is missing.
                if (TextUtils.isEmpty(confId) || !sipClient.isRegistered()) {
                    startActivity(new Intent(activity, SplashActivity.class));
                    finish();

                    return;
                }

                if (!SessionManager.getInstance().isValid()) {
                    finish();
                    return;
                }

                ConferenceArgument args = new ConferenceArgument(confId,
                        SessionManager.getInstance().getUser().getUserId(),
                        SessionManager.getInstance().getUser().getNickname());
                ConferenceMainTabActivity.launchConference(activity, args);

                finish();
            }

            @Override
            public void onDisconnected() {
                startActivity(new Intent(activity, SplashActivity.class));
                finish();
            }
        });
        sipClient.bindRemoteService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        sipClient.unbindRemoteService();
    }
}
