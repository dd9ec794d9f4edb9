/*
 * Wraps the WeChat open SDK to send a web page link with a title, description and thumbnail. The
 * constructor creates the API object and registers the app id. Each share method builds a
 * WXMediaMessage around a WXWebpageObject, places it in a SendMessageToWX request whose scene
 * comes from type, and sends it. handleResponseIntent passes an incoming intent to the SDK, so the
 * handler receives the result. The last two methods report whether WeChat is installed and whether
 * its API level reaches a fixed minimum.
 */
package f.g.share;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享辅助类
 */
public class WeChatShare {
    private IWXAPI api;

    public WeChatShare(String appId, Context context) {
        api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
    }

    public void handleResponseIntent(Intent intent, IWXAPIEventHandler handler) {
        api.handleIntent(intent, handler);
    }

    /**
     * 分享网页
     */
    public void shareWebpage(Bitmap bitmap, String url, String title, String description, int type) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = description;
        // The thumbnail is always 200x200 whatever the source's aspect ratio, so a non-square
        // bitmap is stretched. The caller's bitmap is not recycled here.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
        msg.setThumbImage(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is a prefix followed by the current time in ms, so requests made in
        // different milliseconds get distinct ids.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = type;
        api.sendReq(req);
    }

    public void shareWebpageWithResource(Resources resources, int resId, String url, String title, String description, int type) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = description;
        try {
            // The resource is decoded at full size, and compressBitmap recycles it and returns
            // square JPEG bytes. If memory runs out, the message is still sent, without thumbData.
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
            msg.thumbData = BitmapUtils.compressBitmap(bitmap, true);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = type;
        api.sendReq(req);
    }


    /**
     * 是否支持分享到朋友圈
     */
    public boolean isInstalled() {
        return api.isWXAppInstalled();
    }

    /**
     * Returns true only when the installed app reports an API level of at least 0x21020001.
     */
    public boolean isTimelineSupported() {
        return api.getWXAppSupportAPI() >= 0x21020001;
    }
}
