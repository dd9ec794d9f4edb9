package com.fenlanix.push_library.platform.google;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenlanix.push_library.JsonHolder;
import com.fenlanix.push_library.core.APushMessage;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushCenter;

import app.logging.LogUtils;

/**
 * Forwards messages and tokens to the PushCallback held by the "fcm" service in PushCenter.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    @Override
    public void q() {
        LogUtils.logDebug("FirebaseMessagingService", "Messages have been deleted on the server.");
        super.q();
    }

    @Override
    public void r(RemoteMessage remoteMessage) {
        LogUtils.logInfo("FirebaseMessagingService", "FCMMessagingService onMessageReceived : " + remoteMessage + "  from = " + remoteMessage.E()
        + "  to = " + remoteMessage.i0() + "  msgid = " + remoteMessage.F() + "  msgtype = " + remoteMessage.Q() + "  CollapseKey = " + remoteMessage.r()
                        + "  OriginalPriority = " + remoteMessage.W() + "  SentTime = " + remoteMessage.h0() + "  tTtl = " + remoteMessage.j0()
                        + "  Priority = " + remoteMessage.g0() + "  Notification = " + JsonHolder.getGson().l(remoteMessage.R())
                        + "  data = " + JsonHolder.getGson().l(remoteMessage.x()));
        super.r(remoteMessage);

        // The "fcm" service must be an FCMPushManager, or this cast throws ClassCastException.
        FCMPushManager service = (FCMPushManager) PushCenter.getInstance().getService("fcm");
        PushCallback messageProvider = null;
        if(service!=null){
            messageProvider = service.getMessageProvider();
        }
        // With no service or callback, the message stops here, after the superclass has already
        // seen it.
        if(messageProvider==null){
            return;
        }
        String data = JsonHolder.getGson().l(remoteMessage.x());
        RemoteMessage.b notification = remoteMessage.R();

        APushMessage message = new APushMessage();
        message.setPlatform("fcm");
        // Without a notification part, title and content stay unset. Only the data JSON is
        // carried, in extra.
        if(notification!=null){
            message.setContent(notification.a());
            message.setTitle(notification.c());
        }

        message.setExtra(data);
        message.setFrom(remoteMessage.E());
        // These messages always go out as type 0 through onNotificationArrived, never as
        // pass-through.
        message.setPushType(0);

        messageProvider.onNotificationArrived(service.getContext(), message);

    }

    @Override
    public void s(String msgId) {
        LogUtils.logDebug("FirebaseMessagingService", "An outgoing message has been sent.");
        super.s(msgId);
    }

    @Override
    public void t(String token) {
        LogUtils.logInfo("FirebaseMessagingService", "FCMMessagingService onNewToken : " + token);
        // A token that arrives before setCallback is neither stored nor replayed.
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
    public void u(String msgId, Exception e) {
        LogUtils.logDebug("FirebaseMessagingService", "An outgoing message encountered an error.");
        super.u(msgId, e);
    }
}
