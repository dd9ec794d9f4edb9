/*
 * Receives push events from the push library. Arrivals and clicks of notification-bar messages are
 * only logged. A pass-through message's content is handed to ExtraTaskIntentService, which queues
 * it as background work.
 */
package com.pridarix.push;

import android.content.Context;

import com.pridarix.service.ExtraTaskIntentService;
import com.fenlanix.push_library.core.APushMessage;
import com.fenlanix.push_library.core.APushMessageReceiver;

import app.logging.LogUtils;

/**
 * 消息到达时接受处理的Receiver
 */
public class PushMessageReceiver extends APushMessageReceiver {

    private static final String logTag = PushMessageReceiver.class.getSimpleName();

    @Override
    public void onNotificationArrived(Context context, APushMessage pushMessage) {
        LogUtils.logInfo(logTag, "通知栏消息到达 -> " + pushMessage.getContent());
    }

    @Override
    public void onNotificationClicked(Context context, APushMessage pushMessage) {
        LogUtils.logInfo(logTag, "通知栏消息点击 -> " + pushMessage.getContent());
    }

    @Override
    public void onReceivePassThrough(Context context, APushMessage pushMessage) {
        LogUtils.logInfo(logTag, "收到透传消息 -> " + pushMessage.getContent());
        // The raw content goes on unparsed. The service only acts on a brace-wrapped JSON object
        // and drops anything else, including null or empty content.
        ExtraTaskIntentService.startPushCallback(context, pushMessage.getContent());
    }
}
