/*
 * Shows a share menu with four targets, WeChat chat, WeChat moments, QQ and Qzone, and also
 * receives WeChat share responses. A tap reads the title, text and links from the session's share
 * message handler, hands them to the matching share helper and marks that item in
 * RedDotPreferences. WeChat results arrive through onResp, QQ and Qzone results through their
 * IUiListener fields, and each outcome is reported to the server as a category and a status code.
 */
package com.pridarix.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.preference.RedDotPreferences;
import com.pridarix.ui.widget.SettingTextViewItem;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import app.logging.LogUtils;
import f.g.share.QqShare;
import f.g.share.WeChatShare;

import com.obvora.model.conference.SessionManager;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler, View.OnClickListener {
    /**
     * Used as the action of the local broadcast sent after WeChat reports a successful share.
     */
    public static final String EXTRA_SHARE_SUCCESS = "com.pridarix.wxapi.WXEntryActivity.EXTRA_SHARE_SUCCESS";

    private QqShare tencentShare;
    private WeChatShare wechatShare;
    private SettingTextViewItem wechatItem, momentsItem, qqItem, qzoneItem;
    private RedDotPreferences shareMenu;

    /**
     * The stored value is the last WeChat target, 0 for chat and 1 for moments; onClick writes it
     * and onResp reads it back as the report category.
     */
    public static int getShareCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("weixinshare.io", Context.MODE_PRIVATE);
        return pref.getInt("weixinshare", 0);
    }

    public static void saveShareCount(Context context, int count) {
        SharedPreferences pref = context.getSharedPreferences("weixinshare.io", Context.MODE_PRIVATE);
        pref.edit().putInt("weixinshare", count).apply();
    }

    /**
     * Launches with auto close off, so the menu stays open after a WeChat response; an intent
     * without this extra makes the activity finish after onResp.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, WXEntryActivity.class);
        intent.putExtra("extra_auto_close", false);
        context.startActivity(intent);
    }

    /**
     * @param requestCode request的code
     * @param resultCode  结果的code
     * @param data        结果的Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ and Qzone results are passed to the QQ helper here; this listener only logs, and
        // reporting is done by the listeners given at share time.
        tencentShare.onActivityResult(requestCode, resultCode, data, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                LogUtils.logDebug(tag, "onActivityResult onComplete " + o);
            }

            @Override
            public void onError(UiError uiError) {
                if (uiError != null) {
                    LogUtils.logWarning(tag, "onActivityResult onError " + uiError.errorCode + " " + uiError.errorDetail + " " + uiError.errorMessage);
                }
            }

            @Override
            public void onCancel() {
                LogUtils.logDebug(tag, "onActivityResult onCancel");
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // All four targets use the same title, text and links, read fresh from the session on each
        // tap.
        String title = SessionManager.getInstance().getShareMessageHandler().getTitle();
        String imgUrl = SessionManager.getInstance().getShareMessageHandler().getDownloadUrl();
        String content = SessionManager.getInstance().getShareMessageHandler().getMessage();
        String url = SessionManager.getInstance().getShareMessageHandler().getIconUrl();
        if (id == R.id.option_wechat_share_qzone) {
            tencentShare.shareToQzone(activity, title, content, url, imgUrl, qzoneIUiListener);
            // The markFlag calls record which item was used; onStart then hides that item's
            // divider on the next start.
            shareMenu.markFlag16();
        } else if (id == R.id.option_wechat_share_qq) {
            tencentShare.shareToQq(activity, title, content, url, imgUrl, qqIUiListener);
            shareMenu.markFlag8();
        } else if (id == R.id.option_wechat_share) {
            wechatShare.shareWebpageWithResource(getResources(), R.drawable.ic_launcher,
                    imgUrl, title, content, 0);
            shareMenu.markFlag2();
            // The last argument of shareWebpageWithResource and the saved count both use 0 for
            // chat and 1 for moments, and onResp reports that count as the category.
            saveShareCount(activity, 0);
        } else if (id == R.id.option_wechat_share_timeline) {
            // 先判断微信版本是否支持分享朋友圈。
            if (wechatShare.isTimelineSupported()) {
                wechatShare.shareWebpageWithResource(getResources(), R.drawable.ic_launcher,
                        imgUrl, title, content, 1);
                shareMenu.markFlag4();
                saveShareCount(activity, 1);
            } else {
                showToastMessage("您当前的微信版本不支持分享朋友圈");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        setTitle3(R.string.app_share_menu_label);

        Intent intent = getIntent();
        // Defaults to true when there is no intent or no extra, for example an intent that only
        // carries a WeChat response, so the activity finishes after handling it; launch() sets it
        // to false.
        autoClose = intent == null || intent.getBooleanExtra("extra_auto_close", true);

        // Flags are kept per user, so the session must already hold a user when this screen opens.
        shareMenu = new RedDotPreferences(activity, SessionManager.getInstance().getUser().getUserId());

        tencentShare = new QqShare("", getApplicationContext());
        wechatShare = new WeChatShare("", this);
        // Handles a WeChat response carried by the launch intent; onNewIntent does the same when
        // an existing instance is reused.
        wechatShare.handleResponseIntent(getIntent(), this);

        momentsItem = findViewById(R.id.option_wechat_share_timeline);
        momentsItem.setOnClickListener(this);
        wechatItem = findViewById(R.id.option_wechat_share);
        wechatItem.setOnClickListener(this);
        qqItem = findViewById(R.id.option_wechat_share_qq);
        qqItem.setOnClickListener(this);
        qzoneItem = findViewById(R.id.option_wechat_share_qzone);
        qzoneItem.setOnClickListener(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery.
        setIntent(intent);
        wechatShare.handleResponseIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        baseReq.getType();
    }

    /**
     * Read in onResp; onCreate assigns it before it hands the launch intent to the WeChat helper.
     */
    private boolean autoClose = true;

    @Override
    public void onResp(BaseResp baseResp) {
        // Only share responses are handled; other response types return without reporting or
        // closing.
        if (baseResp.getType() != ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            return;
        }
        // Status sent to the server is 0 for success, 1 for user cancel and -1 for every other
        // code; ERR_UNSUPPORT reports -1 with its message.
        int shareStatus = -1;
        String msg = "";
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_COMM:
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                shareStatus = 1;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                msg = "不支持该功能";
                break;
            case BaseResp.ErrCode.ERR_OK:
                shareStatus = 0;
                // Only a successful share sends this broadcast, so local receivers can react to
                // it.
                Intent intent = new Intent(EXTRA_SHARE_SUCCESS);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
        }
        showToastMessage(msg);
        // The category is the count saved before sharing, so a successful moments share reports
        // (1, 0, "").
        reportShareResult(getShareCount(activity), shareStatus, msg);
        if (autoClose) finish();
    }

    private void reportShareResult(int category, int code, String msg) {
        SessionManager.getInstance().reportSocialShare(category, code, msg, null);
    }

    /**
     * QQ results are reported with category 2 and Qzone results below with 3, using the same 0, -1
     * and 1 status codes as onResp.
     */
    private IUiListener qqIUiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            LogUtils.logDebug(tag, "qqIUiListener onComplete " + (o != null ? o.toString() : "o is null"));
            showToastMessage("");
            reportShareResult(2, 0, "");
        }

        @Override
        public void onError(UiError uiError) {
            String msg = "";
            if (uiError != null) {
                showToastMessage("" + uiError.errorCode);
                // The error text joins code, detail and message with " -- " separators.
                msg = uiError.errorCode + " -- " + uiError.errorDetail + " -- " + uiError.errorMessage;
                LogUtils.logWarning(tag, "qqIUiListener onError " + msg);
            } else {
                showToastMessage("");
            }
            reportShareResult(2, -1, msg);
        }

        @Override
        public void onCancel() {
            showToastMessage("");
            LogUtils.logDebug(tag, "qqIUiListener onCancel ");
            reportShareResult(2, 1, "");
        }
    };

    private IUiListener qzoneIUiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            LogUtils.logDebug(tag, "qzoneIUiListener onComplete " + (o != null ? o.toString() : "obj is null"));
            showToastMessage("");
            reportShareResult(3, 0, "");
        }

        @Override
        public void onError(UiError uiError) {
            String msg = "";
            if (uiError != null) {
                showToastMessage("" + uiError.errorCode);
                msg = uiError.errorCode + " -- " + uiError.errorDetail + " -- " + uiError.errorMessage;
                LogUtils.logWarning(tag, "qzoneIUiListener onError " + msg);
            } else {
                showToastMessage("");
            }
            reportShareResult(3, -1, msg);
        }

        @Override
        public void onCancel() {
            LogUtils.logDebug(tag, "qzoneIUiListener onCancel ");
            showToastMessage("");
            reportShareResult(3, 1, "");
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // A divider shows only for items whose flag is still unset.
        momentsItem.setDividerVisible(!shareMenu.isFlag4Set());
        wechatItem.setDividerVisible(!shareMenu.isFlag2Set());
        qqItem.setDividerVisible(!shareMenu.isFlag8Set());
        qzoneItem.setDividerVisible(!shareMenu.isFlag16Set());
    }

}
