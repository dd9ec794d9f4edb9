/*
 * Receives Huawei push events as an HmsMessageService and forwards them to the PushCallback of the
 * HuaweiPushManager registered under "huawei" in PushCenter. Each non-empty refreshed token is
 * reported as a registration. Each incoming message is turned into an APushMessage and delivered
 * either as a notification or as pass-through data. The superclass onMessageReceived is called on
 * every path, including when no callback is available.
 */
package com.fenlanix.push_library.platform.huawei;

import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.fenlanix.push_library.LogUtil;
import com.fenlanix.push_library.core.APushMessage;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushCenter;

import app.logging.LogUtils;

public class HuaweiPushMessageService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        LogUtils.logDebug("HuaweiPushMessageService", "Refreshed token: " + token);

        // Empty tokens are ignored, so the callback never sees a blank registration.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        HuaweiPushManager service = (HuaweiPushManager) PushCenter.getInstance().getService("huawei");
        if (service != null) {
            PushCallback messageProvider = service.getMessageProvider();

            if (messageProvider != null) {
                messageProvider.onRegistered(service.getContext(), "huawei", token);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        HuaweiPushManager service = (HuaweiPushManager) PushCenter.getInstance().getService("huawei");
        PushCallback messageProvider = null;
        if (service != null) {
            messageProvider = service.getMessageProvider();
        }
        if (messageProvider == null) {
            // Without a callback the message is still passed to the superclass before returning.
            LogUtils.logWarning("HuaweiPushMessageService", "onMessageReceived, but no provider");
            super.onMessageReceived(message);
            return;
        }

        LogUtil.logVerbose("HuaweiPushMessageService", "onMessageReceived %s", message.getData());

        final RemoteMessage.Notification notification = message.getNotification();

        APushMessage threadMsg = new APushMessage();
        threadMsg.setPlatform("huawei");
        threadMsg.setFrom(message.getFrom());
        String data = message.getData();
        // A message with a data payload is treated as pass-through (push type 1), with the raw
        // data string as its content, even if it also carries a notification. Only when the data
        // is empty are the notification's title, body and notify ID used, with push type 0.
        if (TextUtils.isEmpty(data)) {
            // With neither data nor a notification there is nothing to forward, so the message
            // goes only to the superclass.
            if (notification == null) {
                super.onMessageReceived(message);
                return;
            }
            threadMsg.setTitle(notification.getTitle());
            threadMsg.setContent(notification.getBody());
            threadMsg.setNotifyId(notification.getNotifyId());
            threadMsg.setPushType(0);

            messageProvider.onNotificationArrived(service.getContext(), threadMsg);
        } else {
            threadMsg.setContent(data);
            threadMsg.setPushType(1);

            messageProvider.onReceivePassThrough(service.getContext(), threadMsg);
        }

        super.onMessageReceived(message);
    }

    /**
     * Deleted-message and send events are ignored.
     */
    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onMessageSent(String msgId) {
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
    }

}
