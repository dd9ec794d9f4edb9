/*
 * Starts a WeChat payment from an order JSON carried in the launch intent and shows the payment
 * state in one text view. launchPay puts the order string in the intent, onCreate parses it and
 * passes it to the pay helper, and onResp updates the text when WeChat reports back to this
 * activity. On success it also clears the current user's pay listener in the session.
 */
package com.pridarix.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.logging.LogUtils;
import app.notify.CrashLogger;
import app.social.share.WeChatPay;

import org.json.JSONObject;

import com.obvora.model.conference.SessionManager;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private static final String EXTRA_ORDER_STRING = "WXPayEntry.extra.order";
    private WeChatPay payHelper;
    private TextView statusText;

    /**
     * order must be a JSON object string; anything else makes onCreate show the failure text
     * instead of starting payment.
     */
    public static void launchPay(Context context, String order) {
        Intent intent = new Intent(context, WXPayEntryActivity.class);
        intent.putExtra(EXTRA_ORDER_STRING, order);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_entry);
        setTitle3(R.string.wxpay_entry_title);
        statusText = findViewById(R.id.wxpay_entry_text);
        payHelper = new WeChatPay("", this);
        // A WeChat result carried by the intent is handled before the order is read.
        payHelper.handleResponseIntent(getIntent(), this);

        String order = getIntent().getStringExtra(EXTRA_ORDER_STRING);
        // A parse or pay error is logged and shown as text, and the activity stays open.
        try {
            JSONObject json = new JSONObject(order);
            payHelper.pay(json);
            statusText.setText("正在启动微信支付，请稍等");
        } catch (Exception e) {
            CrashLogger.logException(e);
            statusText.setText("无法启动微信支付");
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        payHelper.handleResponseIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only pay responses are handled; codes other than ok, cancel and ERR_COMM leave the text
        // unchanged.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            int errCode = baseResp.errCode;
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                statusText.setText("");
                clearPayListener();
            } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                statusText.setText("");
            } else if (errCode == BaseResp.ErrCode.ERR_COMM) {
                // Both the error code and WeChat's error string go into the displayed and logged
                // text.
                String msg = String.format("微信支付有异常 (%d, %s)", errCode, baseResp.errStr);
                statusText.setText(msg);
                LogUtils.logWarning(tag, msg);
            }
        }
    }

    /**
     * Runs only after a successful payment; the session must hold a user at that point.
     */
    private void clearPayListener() {
        SessionManager.getInstance().getUser().setPayListener(null);
    }
}
