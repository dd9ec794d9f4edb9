/*
 * Wraps the Tencent QQ SDK to share a link, with a title, summary and image, to QQ or Qzone. The
 * constructor creates the SDK instance for an app id. Each share method fills a Bundle and hands
 * it, together with the caller's listener, to the SDK. The hosting activity passes its activity
 * results through onActivityResult, so the SDK can match them to a listener.
 */
package f.g.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class QqShare {
    private Tencent qqApi;

    public QqShare(final String appId, final Context context) {
        qqApi = Tencent.createInstance(appId, context);
    }

    /**
     * 处理分享的响应
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data, final IUiListener listener) {
        // Delegates to the SDK's static result handler; this instance's own SDK object is not
        // involved.
        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }

    /**
     * 分享到QQ
     */
    public void shareToQq(final Activity activity, final String title, final String summary,
                          final String imageUrl, final String targetUrl, final IUiListener listener) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("imageUrl", imageUrl);
        params.putString("targetUrl", targetUrl);
        // The request type and flag values are passed to the SDK unchanged.
        params.putInt("cflag", 2);
        qqApi.shareToQQ(activity, params, listener);
    }

    /**
     * 分享到QQ空间
     */
    public void shareToQzone(final Activity activity, final String title, final String summary,
                             final String imageUrl, final String targetUrl, final IUiListener listener) {
        //分享类型
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        // Unlike shareToQq, no cflag is set here.
        params.putString("targetUrl", targetUrl);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        // Qzone takes its images as a list, so the single URL is wrapped. A null imageUrl becomes
        // a one-item list that holds null.
        params.putStringArrayList("imageUrl", imageUrls);
        qqApi.shareToQzone(activity, params, listener);
    }
}
