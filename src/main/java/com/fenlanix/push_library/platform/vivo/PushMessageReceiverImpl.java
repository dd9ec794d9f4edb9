/*
 * Handles vivo client broadcasts by looking up the vivo service in PushCenter. A clicked
 * notification is converted and forwarded to that service's callback. A received reg id is handed
 * to the service, which decides whether to report it.
 */
package com.fenlanix.push_library.platform.vivo;

import android.content.Context;

import com.fenlanix.push_library.core.APushMessage;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushCenter;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import app.logging.LogUtils;

public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    public static final String TAG = "VivoPushManager";

    /**
     * Content fills both content and custom content, and push type is fixed at 0.
     */
    private APushMessage toQMessage(UPSNotificationMessage msg) {
        APushMessage message = new APushMessage();
        message.setPlatform(VivoPushManager.PUSH_FLAG);
        message.setContent(msg.getContent());
        message.setTitle(msg.getTitle());
        message.setCustomContent(msg.getContent());
        message.setPushType(0);
        return message;
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        /**
         * 通知被点击后，可以用此接口获取通知参数以及自定义参数。
         */
        String customContent = msg.getSkipContent();
        // The skip content is only logged; it is not placed in the converted message.
        LogUtils.logDebug(TAG, "vivo 通知点击 msgId " + msg.getMsgId() + " ;customContent=" + customContent);

        VivoPushManager mgr = (VivoPushManager) PushCenter.getInstance().getService(VivoPushManager.PUSH_FLAG);
        if (mgr == null) {
            return;
        }
        PushCallback cb = mgr.getCallback();
        if (cb != null) {
            cb.onNotificationClicked(context, toQMessage(msg));
        }
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        LogUtils.logDebug(TAG, "vivo onReceiveRegId regId = " + regId);

        VivoPushManager mgr = (VivoPushManager) PushCenter.getInstance().getService(VivoPushManager.PUSH_FLAG);
        if (mgr == null) {
            return;
        }
        // Goes through setRegId so an empty or repeated id does not trigger another onRegistered
        // call.
        mgr.setRegId(regId);
    }

}
