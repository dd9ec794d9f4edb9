package app.social.share;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands an order the server created to WeChat for payment. The order carries the WeChat app id
 * and the signed pay parameters; the result comes back through handleResponseIntent.
 */
public class WeChatPay {
    private final Context context;
    private IWXAPI api;

    public WeChatPay(String appId, Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, appId, false);
    }

    public void handleResponseIntent(Intent intent, IWXAPIEventHandler handler) {
        api.handleIntent(intent, handler);
    }

    /**
     * Throws JSONException when a pay parameter is missing and IllegalStateException when WeChat
     * does not take the request (for one, when it is not installed); nothing is paid then.
     */
    public void pay(JSONObject order) throws JSONException {
        PayReq req = new PayReq();
        req.appId = order.getString("appid");
        req.partnerId = order.getString("partnerid");
        req.prepayId = order.getString("prepayid");
        req.packageValue = order.getString("package");
        req.nonceStr = order.getString("noncestr");
        req.timeStamp = order.getString("timestamp");
        req.sign = order.getString("sign");
        api = WXAPIFactory.createWXAPI(context, req.appId, false);
        api.registerApp(req.appId);
        if (!api.isWXAppInstalled()) {
            throw new IllegalStateException("未安装微信");
        }
        if (!api.sendReq(req)) {
            throw new IllegalStateException("微信支付请求未发出");
        }
    }
}
