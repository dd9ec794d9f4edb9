/*
 * Base for contact detail screens. It caches contact detail strings under a per-user key and
 * fetches details through SessionManager, reporting the outcome to subclasses through three
 * abstract hooks. It also offers an SMS invitation and a two-party audio conference. An expired
 * session during the contact fetch or the conference creation logs the user out and finishes the
 * screen.
 */
package com.pridarix.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.pridarix.BaseActivity;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.preference.ConferencePreferences;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.DialinRequest;
import com.obvora.model.ItemArray;
import com.obvora.model.conference.SessionManager;

import app.logging.Validator;
import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import org.json.JSONObject;

public abstract class AbstractContactDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Compares against the logged-in user's mobile number, not the user id; TextUtils.equals
     * treats two nulls as equal.
     */
    protected boolean isCurrentUser(String userId) {
        return TextUtils.equals(userId, SessionManager.getInstance().getUser().getMobile());
    }

    /**
     * Reads the entry that saveContactDetail stores under prefix_contact_detail_ followed by the
     * id.
     */
    protected String loadContactDetail(String userId) {
        return SessionManager.getInstance().readValue("prefix_contact_detail_" + userId);
    }

    protected void fetchContactDetail(String userId) {
        // Empty or invalid ids go straight to onContactLoadFailed without any network call.
        if (TextUtils.isEmpty(userId) || !Validator.isValid(userId)) {
            onContactLoadFailed();
            return;
        }
        SessionManager.getInstance().getContact(userId, contactCallback);
    }

    protected abstract void onContactLoaded(String userId, boolean fromNetwork);

    protected abstract void onContactLoadFailed();

    protected abstract void onContactNotFound();

    protected void saveContactDetail(String userId, String data) {
        // Writes only when both id and data are non-empty, so an empty response never overwrites a
        // cached entry.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(data)) {
            SessionManager.getInstance().writeValue(
                    "prefix_contact_detail_" + userId, data);
        }
    }

    protected void sendSms(String phoneNumber) {
        // The smsto URI fills in the recipient, and the sms_body extra prefills the invitation
        // text.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("smsto:" + phoneNumber))
                .putExtra("sms_body", "我每天都在使用会享APP开会，方便快捷，还可以免费通话，你也来试试吧！http://www.meeting.example");
        try {
            startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            // No app on this device can send SMS.
        }
    }

    /**
     * Shared callback for fetchContactDetail. On success, the raw result string is passed as the
     * first argument of onContactLoaded with fromNetwork set to true.
     */
    private SessionAwareCallback contactCallback = new SessionAwareCallback() {
        @Override
        public void onSuccess(String result) {
            onContactLoaded(result, true);
        }

        @Override
        public void onApiError(int httpCode, int apiCode, String msg) {
            // Only HTTP 200 with API code 404 counts as not found; every other API error is
            // reported as a load failure.
            if (httpCode == 200 && apiCode == 404) {
                onContactNotFound();
            } else {
                onContactLoadFailed();
            }
        }

        @Override
        public void onSessionExpired(int httpCode, int apiCode, String msg) {
            showToastMessage(msg);
            MainTabActivity.logout(activity);
            finish();
        }
    };

    protected void showInProgressHint(String title) {
        showToastMessage("努力完善中...");
    }

    /**
     * Asks before creating the conference; only the positive button proceeds, and the negative one
     * just closes the dialog.
     */
    protected void showCallConfirm(final String name, final String phone) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        dialogBuilder.setTitle("会议电话");
        dialogBuilder.setMessage("马上进入会议室和 " + name + " 讨论");
        dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createConferenceWithContact(name, phone);
            }
        });
        dialogBuilder.setNegativeButton("取消", null);
        dialogBuilder.show();
    }

    /**
     * Builds a two-entry dial-in list: the current user by id first, then the contact by name and
     * phone. The call is titled with both names, and the user's auto-record preference is passed
     * as the boolean flag. A loading dialog covers the request and is dismissed in each callback
     * branch.
     */
    private void createConferenceWithContact(String name, String phone) {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();

        ItemArray params = new ItemArray();

        final String userName = SessionManager.getInstance().getUser().getNickname();
        final String userId = SessionManager.getInstance().getUser().getUserId();
        params.put(new DialinRequest(userId));
        params.put(new DialinRequest(name, phone));

        ConferencePreferences preferences = new ConferencePreferences(activity, userId);
        boolean isChatEnabled = preferences.isAutoRecordEnabled();

        SessionManager.getInstance().createAudioCall(userName + "与" + name + "的对话", isChatEnabled, params, new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    // The conference id is read from confdoc.data.id. If either object is missing,
                    // the resulting null dereference is caught and passed to onFailure with code
                    // -1 and a parse-error message.
                    JSONObject node = new JSONObject(result);
                    JSONObject confDoc = node.optJSONObject("confdoc");
                    JSONObject dataObj = confDoc.optJSONObject("data");
                    String id = dataObj.optString("id");

                    ConferenceArgument argument = new ConferenceArgument(id, userId, userName);
                    ConferenceMainTabActivity.launchConference(activity, argument);
                    // This screen closes once the conference screen has been launched.
                    finish();
                } catch (Exception e) {
                    CrashLogger.logException(e);
                    onFailure(200, -1, "数据解析错误");
                }
            }

            @Override
            public void onApiError(int httpCode, int apiCode, String msg) {
                loadingDialog.dismiss();
                showToastMessage(msg);
            }

            @Override
            public void onSessionExpired(int httpCode, int apiCode, String msg) {
                loadingDialog.dismiss();
                showToastMessage(msg);
                MainTabActivity.logout(activity);
                finish();
            }
        });
    }

    protected void showInProgressToast() {
        showToastMessage("努力完善中...");
    }
}
