/*
 * Shows the app version and routes taps on the about screen to the protocol, privacy, feedback and
 * app-market screens or to an update check. The isChecking flag keeps one update check in flight
 * at a time. It is set before UpdateUtils.checkUpdate and cleared in its callback, which either
 * starts a download or reports the current version or an error.
 */
package com.pridarix.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.util.update.UpdateInfo;
import com.pridarix.util.update.UpdateUtils;

import app.logging.NetworkUtils;
import app.logging.SystemUtils;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    private int tapCount = 0;
    private boolean isChecking = false;

    /**
     * Returns at once when a check is already running or there is no network. Otherwise the flag
     * is set before the call, so repeated taps are ignored until the callback clears it.
     */
    private void checkForUpdate() {
        if (isChecking) {
            return;
        }

        if (!NetworkUtils.isNetworkConnected(activity)) {
            showToastMessage("网络不可用，请稍后再试");
            return;
        }

        showToastMessage("正在检查……");
        isChecking = true;

        UpdateUtils.checkUpdate(activity, new UpdateUtils.UpdateCallback() {
            @Override
            public void onResult(boolean hasUpdate, UpdateInfo info) {
                isChecking = false;
                // With an update, its name and URL go to the downloader. Without one, a non-null
                // info means the check succeeded and shows the current version, while a null info
                // is shown as an error.
                if (hasUpdate) {
                    UpdateUtils.downloadUpdate(activity, info.getName(), info.getUrl());
                } else {
                    if (info != null) {
                        showToastMessage("已经是最新版本 " + info.getName());
                    } else {
                        showToastMessage("检查发生错误，请稍后再试");
                    }
                }
            }
        });
    }

    private void openAppMarket() {
        // The market URI is built from this package's name. On a device with no app to handle it,
        // ActivityNotFoundException is thrown and turned into a toast.
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            showToastMessage("找不到应用市场");
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutUsActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tw_btn_protocol:
                UserProtocolsActivity.start(activity);
                break;
            case R.id.tw_btn_policy:
                UserPrivacyActivity.start(activity);
                break;
            case R.id.tw_btn_check_update:
                checkForUpdate();
                break;
            case R.id.tw_btn_download:
                openAppMarket();
                break;
            case R.id.btn_feedback: {
                FeedbackFAQActivity.launch(activity);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setTitle3(R.string.title_about_system);

        TextView versionTextView = findViewById(R.id.tw_app_version);
        // Formats as version name, the word build, then version code, for example 2.1.0 build 45.
        versionTextView.setText(String.format("%s build %s",
                SystemUtils.getVersionName(activity),
                SystemUtils.getVersionCode(activity)));

        versionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is compared before it is incremented, so taps 1 to 10 (values 0 to
                // 9) return early. The eleventh tap sees 10 and resets the counter to zero, with
                // no other effect.
                if (tapCount++ < 10) {
                    return;
                }
                tapCount = 0;
            }
        });

        // All five buttons share this activity as their listener and are told apart by view id in
        // onClick.
        findViewById(R.id.tw_btn_policy).setOnClickListener(this);
        findViewById(R.id.tw_btn_protocol).setOnClickListener(this);
        findViewById(R.id.tw_btn_check_update).setOnClickListener(this);
        findViewById(R.id.tw_btn_download).setOnClickListener(this);
        findViewById(R.id.btn_feedback).setOnClickListener(this);
    }
}
