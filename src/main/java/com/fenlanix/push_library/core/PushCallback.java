/*
 * Contract a PushService uses to report its token and each message back to PushCenter, which
 * rebroadcasts them inside the app.
 */
package com.fenlanix.push_library.core;

import android.content.Context;

/**
 * 处理push服务收到的消息和通知
 */
public interface PushCallback {

    void onRegistered(final Context context, final String serviceName, final String token);

    void onNotificationArrived(Context context, final APushMessage message);

    void onReceivePassThrough(Context context, final APushMessage message);

    void onNotificationClicked(Context context, final APushMessage message);
}
