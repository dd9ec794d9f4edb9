/*
 * Receives Firebase Cloud Messaging events as the app's FirebaseMessagingService and routes them
 * to the PushCallback held by the FCMPushManager that PushCenter has registered under "fcm". Each
 * incoming message becomes an APushMessage whose extra is the data map serialized to JSON, and
 * each refreshed token is reported as a new registration. When there is no "fcm" service or no
 * callback, messages and tokens are dropped after logging. The sent, send-error and
 * deleted-messages callbacks only log and defer to the superclass.
 */
package com.fenlanix.push_library.platform.google;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenlanix.push_library.JsonHolder;
import com.fenlanix.push_library.core.APushMessage;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushCenter;

import app.logging.LogUtils;

public class FCMMessagingService extends FirebaseMessagingService {
    @Override
    public void onDeletedMessages() {
        LogUtils.logDebug("FirebaseMessagingService", "Messages have been deleted on the server.");
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logs every field of the message, with the notification and the data map serialized
        // through the shared Gson instance.
        LogUtils.logInfo("FirebaseMessagingService", "FCMMessagingService onMessageReceived : " + remoteMessage + "  from = " + remoteMessage.getFrom()
        + "  to = " + remoteMessage.getTo() + "  msgid = " + remoteMessage.getMessageId() + "  msgtype = " + remoteMessage.getMessageType() + "  CollapseKey = " + remoteMessage.getCollapseKey()
                        + "  OriginalPriority = " + remoteMessage.getOriginalPriority() + "  SentTime = " + remoteMessage.getSentTime() + "  tTtl = " + remoteMessage.getTtl()
                        + "  Priority = " + remoteMessage.getPriority() + "  Notification = " + JsonHolder.getGson().toJson(remoteMessage.getNotification())
                        + "  data = " + JsonHolder.getGson().toJson(remoteMessage.getData()));
        super.onMessageReceived(remoteMessage);

        // The cast assumes the service registered as "fcm" is an FCMPushManager, and a service of
        // another type under that name would throw ClassCastException here.
        FCMPushManager service = (FCMPushManager) PushCenter.getInstance().getService("fcm");
        PushCallback messageProvider = null;
        if(service!=null){
            messageProvider = service.getMessageProvider();
        }
        if(messageProvider==null){
            return;
        }
        // The data map becomes a JSON object string, for example {"k":"v"}, and an empty map gives
        // {}.
        String data = JsonHolder.getGson().toJson(remoteMessage.getData());
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        APushMessage message = new APushMessage();
        message.setPlatform("fcm");
        // Data-only messages carry no notification, so title and content stay unset and only the
        // extra holds the payload.
        if(notification!=null){
            message.setContent(notification.getBody());
            message.setTitle(notification.getTitle());
        }

        message.setExtra(data);
        message.setFrom(remoteMessage.getFrom());
        // Push type 0 is the value the Huawei service gives notification messages, and it is set
        // here even for data-only FCM messages.
        message.setPushType(0);

        messageProvider.onNotificationArrived(service.getContext(), message);

    }

    @Override
    public void onMessageSent(String msgId) {
        LogUtils.logDebug("FirebaseMessagingService", "An outgoing message has been sent.");
        super.onMessageSent(msgId);
    }

    @Override
    public void onNewToken(String token) {
        LogUtils.logInfo("FirebaseMessagingService", "FCMMessagingService onNewToken : " + token);
        // Same lookup as onMessageReceived, and the token is reported under the manager's name,
        // "fcm".
        FCMPushManager service = (FCMPushManager) PushCenter.getInstance().getService("fcm");
        PushCallback messageProvider = null;
        if(service!=null){
            messageProvider = service.getMessageProvider();
        }
        if(messageProvider!=null){
            messageProvider.onRegistered(service.getContext(), service.getName(), token);
        }

    }

    @Override
    public void onSendError(String msgId, Exception e) {
        LogUtils.logDebug("FirebaseMessagingService", "An outgoing message encountered an error.");
        super.onSendError(msgId, e);
    }
}
