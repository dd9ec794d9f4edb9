/*
 * Receives Meizu SDK broadcasts and turns them into calls on the callback held by the Meizu
 * service registered in PushCenter. Handlers fetch that service by name and return quietly when it
 * or its callback is absent. A registration result is both stored on the service as its push id
 * and reported through onRegistered. Arrival and click events are converted to the library's
 * message type before forwarding. Other events are at most logged.
 */
package com.fenlanix.push_library.platform.meizu;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.fenlanix.push_library.LogUtil;
import com.fenlanix.push_library.core.APushMessage;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushCenter;

import app.logging.LogUtils;

public class MzPushReceiver extends MzPushMessageReceiver {
    /**
     * Copies title, content, custom content and push type from the SDK message, tags it with the
     * Meizu platform name, and sets extra to an empty string rather than leaving it unset.
     */
    private APushMessage toAPushMessage(MzPushMessage msg) {
        APushMessage message = new APushMessage();
        message.setPlatform(MeizuPushManager.PUSH_FLAG);
        message.setContent(msg.getContent());
        message.setTitle(msg.getTitle());
        message.setCustomContent(msg.getSelfDefineContentString());
        message.setExtra("");
        message.setPushType(msg.getPushType());
        return message;
    }

    // 通知栏消息到达事件
    @Override
    public void onNotificationArrived(Context context, MzPushMessage message) {
        super.onNotificationArrived(context, message);
        // The cast relies on whatever PushCenter holds under this name being a MeizuPushManager.
        MeizuPushManager mgr = (MeizuPushManager) PushCenter.getInstance().getService("meizu");
        if (null == mgr) return;
        PushCallback cb = mgr.getCallback();
        if (cb != null) {
            cb.onNotificationArrived(context, toAPushMessage(message));
        }
    }

    // 通知栏消息点击事件
    @Override
    public void onNotificationClicked(Context context, MzPushMessage message) {
        super.onNotificationClicked(context, message);
        // Clears the clicked notification by its notify id before any lookup, so the entry leaves
        // the shade even when no service or callback is registered.
        com.meizu.cloud.pushsdk.PushManager.clearNotification(context, message.getNotifyId());
        MeizuPushManager mgr = (MeizuPushManager) PushCenter.getInstance().getService("meizu");
        if (null == mgr) return;
        PushCallback cb = mgr.getCallback();
        if (cb != null) {
            cb.onNotificationClicked(context, toAPushMessage(message));
        }
    }

    // 通知栏消息删除事件
    @Override
    public void onNotificationDeleted(Context context, MzPushMessage message) {
        super.onNotificationDeleted(context, message);
    }

    @Override
    public void onNotifyMessageArrived(Context context, String s) {
        super.onNotifyMessageArrived(context, s);
        LogUtils.logDebug("MzPushReceiver", "onNotifyMessageArrived: " + s);
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        // A null status is logged and ends here, leaving any earlier push id on the service
        // unchanged.
        if (registerStatus == null) {
            LogUtils.logWarning("MzPushReceiver", "onRegisterStatus failure");
            return;
        }
        LogUtil.logDebug("MzPushReceiver", "onRegisterStatus registerStatus=%s", registerStatus.toString());
        MeizuPushManager mgr = (MeizuPushManager) PushCenter.getInstance().getService("meizu");
        if (null == mgr) return;
        // Storing the id before calling back lets alias calls made from within onRegistered
        // already pass the service's push-id check.
        mgr.setPushId(registerStatus.getPushId());
        PushCallback cb = mgr.getCallback();
        if (cb != null) {
            cb.onRegistered(context, MeizuPushManager.PUSH_FLAG, registerStatus.getPushId());
        }
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        MeizuPushManager mgr = (MeizuPushManager) PushCenter.getInstance().getService("meizu");
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        // Alias results are only logged; nothing reaches the callback.
        if (subAliasStatus != null)
            LogUtil.logDebug("MzPushReceiver", "onSubAliasStatus subAliasStatus=%s", subAliasStatus.toString());
        else
            LogUtils.logWarning("MzPushReceiver", "onSubAliasStatus failure");
    }
}
