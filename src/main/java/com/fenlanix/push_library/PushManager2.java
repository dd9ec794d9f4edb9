package com.fenlanix.push_library;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.fenlanix.push_library.core.PushCenter;
import com.fenlanix.push_library.oppo.OppoPushManager;
import com.fenlanix.push_library.platform.google.FCMPushManager;
import com.fenlanix.push_library.platform.huawei.HuaweiPushManager;
import com.fenlanix.push_library.platform.meizu.MeizuPushManager;
import com.fenlanix.push_library.platform.mipush.XiaomiPushManager;
import com.fenlanix.push_library.platform.vivo.VivoPushManager;

import app.logging.DeviceUtil;

/**
 * The app's entry to push: on the first register it adds the vendor services whose keys the
 * manifest's meta-data holds (MI_APP_ID/MI_APP_KEY, HUAWEI_APP_ID, OPPO_APP_ID/OPPO_APP_KEY/
 * OPPO_APP_SECRET, MEIZU_APP_ID/MEIZU_APP_KEY; vivo and FCM check their own setup), lets PushCenter
 * pick the one for this ROM and starts it. The user id is the alias the token is registered under.
 */
public class PushManager2 {

    public static final String CHANNEL_ID = "push";
    private static final String CHANNEL_NAME = "消息通知";

    private static boolean initialized;
    private static NotificationChannel channel;

    private PushManager2() {
    }

    /**
     * Adds the available services, selects one and starts it. Later calls do nothing.
     */
    public static synchronized void init(Context context, String channelId) {
        if (initialized) {
            return;
        }
        initialized = true;
        Context app = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            channel = manager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
        }
        Bundle meta = readMetaData(app);
        PushCenter center = PushCenter.getInstance();
        center.addService(new XiaomiPushManager(app, meta.getString("MI_APP_ID"), meta.getString("MI_APP_KEY")));
        center.addService(new HuaweiPushManager(app, meta.getString("HUAWEI_APP_ID")));
        center.addService(new OppoPushManager(app, meta.getString("OPPO_APP_ID"), meta.getString("OPPO_APP_KEY"),
                meta.getString("OPPO_APP_SECRET")));
        center.addService(new VivoPushManager(app));
        center.addService(new MeizuPushManager(app, meta.getString("MEIZU_APP_ID"), meta.getString("MEIZU_APP_KEY")));
        center.addService(new FCMPushManager(app));
        center.setAppSecret(app, DeviceUtil.getDeviceId(app));   // the device id the registration and its removal name
        center.selectService(new PushCenter.BrandSelector());
        center.start(app);
    }

    private static Bundle readMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException(e);
        }
        return new Bundle();
    }

    /**
     * Starts push if needed and registers the token under the user's id. When push is already set
     * up, its services are started again: a logout cleared the token, and the vendor hands it back.
     */
    public static void register(Context context, String userId) {
        if (initialized) {
            PushCenter.getInstance().start(context.getApplicationContext());
        }
        init(context, CHANNEL_ID);
        PushCenter.getInstance().setAlias(context.getApplicationContext(), userId);
    }

    /**
     * Drops the alias and removes this device's registration on the push server.
     */
    public static void unregister(Context context) {
        if (!initialized) {
            return;
        }
        PushCenter.getInstance().resetAlias(context.getApplicationContext());
    }

    /**
     * Asks the user to enable notifications when they are off.
     */
    public static void onActivityResumed(Activity activity) {
        if (!initialized) {
            return;
        }
        PushCenter.getInstance().showPermissionDialog(activity, "打开通知才能及时收到会议邀请和消息，是否去设置？");
    }

    /** The channel push notifications are posted on (API 26+), null before init. */
    public static NotificationChannel getNotificationChannel() {
        return channel;
    }

    /** Sent with the registration as "vendor": the selected service with its language. */
    public static String getRegisterExtra() {
        String name = PushCenter.getInstance().getPushName();
        return name != null ? name : "";
    }
}
