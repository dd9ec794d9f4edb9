/*
 * Singleton that picks one vendor PushService, starts it, and posts its token together with the
 * user's alias to the backend. Each service added through addService reports through one shared
 * callback. A new token flows through handleToken into registerPush, which also runs when the
 * alias is set or the network returns. The state counter lets only one post be in flight, and a
 * failed post retries after 30 seconds. Incoming messages are rebroadcast within the package, and
 * selectService or setPushName must run before getCurrentService, which otherwise throws.
 */
package com.fenlanix.push_library.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.heytap.mcssdk.PushManager;
import com.fenlanix.push_library.ConnectionReceiver;
import com.fenlanix.push_library.HttpUtil;
import com.fenlanix.push_library.LogUtil;
import com.fenlanix.push_library.OverlayPermission;
import com.fenlanix.push_library.PushManager2;
import com.fenlanix.push_library.RomUtil;

import app.logging.LogUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PushCenter {
    private final static String TAG = "b";

    private final static PushCenter INSTANCE = new PushCenter();
    /**
     * Keyed by each available service's getName. Lookups strip any language suffix through
     * baseName.
     */
    private Map<String, PushService> pushServices = new HashMap<>();
    /**
     * Brand plus language suffix, for example "huawei_en". It is null until selectService or
     * setPushName runs.
     */
    private String pushName;
    /**
     * Set in start to the package name plus ".permission.APUSH_RECEIVE". It is null before start.
     */
    private String permission = null;
    private AlertDialog dialog;
    /**
     * Empty means logged out, and registerPush posts nothing while it is empty.
     */
    private String alias = "";
    /**
     * 0 means idle or last post failed, 1 means a post is in flight, 2 means the last post
     * succeeded.
     */
    private AtomicInteger state = new AtomicInteger();
    /**
     * Last token accepted by handleToken; a repeated token is compared with it and dropped.
     */
    private String token;
    /**
     * Filled only when the reporting service name contains huawei or xiaomi, and sent as its own
     * field next to the token.
     */
    private String regId;
    private Class<? extends APushIntentService> serviceClass;

    private ConnectionReceiver connectionReceiver;
    /**
     * Retries a pending registration when connectivity comes back; registerPush itself still
     * checks token, alias and state.
     */
    private ConnectionReceiver.NetworkChangeListener connectionListener = new ConnectionReceiver.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(final Context context) {
            if (connectionReceiver.isConnected()) {
                registerPush(context);
            }
        }
    };

    private String appSecret;

    private BrandSelector selector;

    private PushCenter() {
        state.set(0);
    }

    /**
     * Drops empty and repeated tokens, so a service reporting the same token twice causes a single
     * post.
     */
    private void handleToken(final Context context, String serviceName, final String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (TextUtils.equals(token, this.token)) {
            return;
        }
        LogUtils.logInfo(TAG, "token " + token);
        // This is a substring match, so any service name containing these words also sets regId.
        if (serviceName.contains("huawei") || serviceName.contains("xiaomi")) {
            this.regId = token;
        }
        this.token = token;
        registerPush(context);
    }

    private String appendLanguage(String pushName) {
        LogUtils.logInfo(TAG, " usePushName : " + pushName + "  lang : " + Locale.getDefault().getLanguage() + "  country : " + Locale.getDefault().getCountry());
        // A name without an underscore gets the device language appended. With language "zh",
        // "oppo" becomes "oppo_zh", while "oppo_en" is kept as it is.
        if (pushName.split("_").length < 2) {
            pushName += "_" + Locale.getDefault().getLanguage();
        }
        return pushName;
    }

    /**
     * token 和 alias 都具备时向后台注册，注册中不重复提交，失败后由回调延时重试
     */
    private void registerPush(final Context context) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(alias)) {
            return;
        }
        if (state.get() == 1) {
            return;
        }
        // Before start creates a receiver, the field is null and the network check is skipped.
        if (connectionReceiver != null && !connectionReceiver.isConnected()) {
            LogUtils.logWarning(TAG, "network not avaiable, delay post token");
            return;
        }

        // The earlier check is only a fast path. compareAndSet makes the move to 1 atomic, so two
        // concurrent callers cannot both post.
        int previous = state.get();
        if (previous == 1 || !state.compareAndSet(previous, 1)) {
            return;
        }

        String clubId = "";
        String clubName = "";
        // Channel id and name are sent only on API 26 and later, where channels exist. Otherwise
        // both are sent as empty strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知栏渠道
            NotificationChannel channel = PushManager2.getNotificationChannel();
            clubId = channel != null ? channel.getId() : "";
            clubName = channel != null ? channel.getName().toString() : "";
        }

        // State stays 1 until RegisterCallback.onResult runs, so calls made meanwhile return
        // without posting.
        HttpUtil.register(context, alias, token, appSecret, regId, PushManager2.getRegisterExtra(), clubId, clubName, new RegisterCallback(context));
    }

    public static PushCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Shared by every added service. Each message handler tags the message, then rebroadcasts it
     * only to receivers inside this package.
     */
    private PushCallback callback = new PushCallback() {

        @Override
        public void onRegistered(final Context context, final String serviceName, String token) {
            // getCurrentService throws if no push name was chosen yet; the alias reaches the
            // service before the token is handled.
            if (null != getCurrentService()) {
                getCurrentService().setAlias(alias);
            }
            PushCenter.getInstance().handleToken(context, serviceName, token);
        }

        @Override
        public void onNotificationArrived(Context context, APushMessage message) {
            Intent intent = new Intent("com.fenlanix.push.NOTIFICATION_ARRIVED");
            intent.putExtra("message", message);
            intent.setPackage(context.getPackageName());
            // Before start runs, permission is null, and the broadcast then requires no permission
            // from receivers.
            context.sendBroadcast(intent, permission);

            LogUtil.logVerbose(TAG, "onNotificationArrived", message.getContent());
            if (serviceClass != null) {
                intent.setClass(context, serviceClass);
                context.startService(intent);
            }
        }

        @Override
        public void onReceivePassThrough(Context context, APushMessage message) {
            // Type 0 marks pass-through and type 1 marks a click; arrived notifications keep
            // whatever type the service set.
            message.setType(0);
            Intent intent = new Intent("com.fenlanix.push.RECEIVE_THROUGH_MESSAGE");
            intent.putExtra("message", message);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent, permission);

            LogUtil.logVerbose(TAG, "onReceivePassThrough", message.getContent());
            if (serviceClass != null) {
                intent.setClass(context, serviceClass);
                context.startService(intent);
            }
        }

        @Override
        public void onNotificationClicked(Context context, APushMessage message) {
            message.setType(1);
            Intent intent = new Intent("com.fenlanix.push.NOTIFICATION_CLICKED");
            intent.putExtra("message", message);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent, permission);

            LogUtil.logVerbose(TAG, "onNotificationClicked", message.getContent());
            if (serviceClass != null) {
                intent.setClass(context, serviceClass);
                context.startService(intent);
            }
        }
    };

    /**
     * 弹出应用设置界面
     */
    private void openNotificationSettings(Context context) {
        // API 21 and later opens the app's notification page using the package and uid extras. API
        // 19 can only open the app details page. Other versions, including 20, do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            // 5.0以上直接跳转到应用的推送通知界面
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // 4.4版本，只能跳转到应用信息界面
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Strips the language suffix, so "huawei_en" gives "huawei".
     */
    private String baseName(String name) {
        return name.contains("_") ? name.split("_")[0] : name;
    }

    public void addService(PushService service) {
        // An unavailable service is not stored and never receives the callback, so lookups for its
        // name return null.
        if (service.isAvailable()) {
            pushServices.put(service.getName(), service);
            service.setCallback(callback);
        } else {
            LogUtil.logDebug(TAG, "%s not available", service.getName());
        }
    }

    /**
     * Throws when no name is chosen. Returns null when the chosen brand was never added, for
     * example the xiaomi fallback when no xiaomi service exists.
     */
    public PushService getCurrentService() {
        if (pushName == null) {
            throw new RuntimeException("you need setSelector or setUsePushName");
        }
        return pushServices.get(baseName(pushName));
    }

    public PushService getService(String pushName) {
        return pushServices.get(baseName(pushName));
    }

    public String getPushName() {
        return pushName;
    }

    /**
     * Replaces any earlier network receiver, so repeated calls leave exactly one registered.
     */
    public void start(Context context) {
        if (connectionReceiver != null) {
            connectionReceiver.unregister();
        }
        connectionReceiver = new ConnectionReceiver(context, connectionListener);
        connectionReceiver.register();

        permission = context.getPackageName() + ".permission.APUSH_RECEIVE";
        LogUtil.logDebug(TAG, "permission %s", permission);
        LogUtil.logDebug(TAG, "register %s", pushName);
        for (String name : pushServices.keySet()) {
            // Substring match: with pushName "huawei_en", the key "huawei" is started. Services
            // are started only when a name was chosen before this call.
            if (!TextUtils.isEmpty(pushName) && pushName.contains(name)) {
                pushServices.get(name).start();
            }
        }
    }

    /**
     * Does nothing when notifications are already enabled or no current service exists. Oppo uses
     * its SDK permission request, and other brands get a dialog.
     */
    public void showPermissionDialog(final Context context, String description) {
        PushService service = getCurrentService();
        if (service == null) {
            return;
        }
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return;
        }
        if (service.getName().equals("oppo")) {
            // oppo的通知被封需要打开push开关
            PushManager.getInstance().requestNotificationPermission();
        } else if ((dialog == null || !dialog.isShowing())) {// 显示中的dialog，不重复显示
            // An Activity context can show an ordinary dialog. Any other context needs overlay
            // permission and a system window type, otherwise nothing is shown.
            if (context instanceof Activity) {
                dialog = new AlertDialog.Builder(context)
                        .setTitle("通知设置")
                        .setCancelable(false)
                        .setMessage(description)
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openNotificationSettings(context);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("不需要", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (OverlayPermission.isGranted(context)) {
                dialog = new AlertDialog.Builder(context)
                        .setTitle("通知设置")
                        .setMessage(description)
                        .setCancelable(false)
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openNotificationSettings(context);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("不需要", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // The type must be set before show. Overlay windows use TYPE_APPLICATION_OVERLAY
                // from API 26 and TYPE_SYSTEM_ALERT before it.
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        }
    }

    /**
     * Setting an alias is one of three triggers for registration, along with a new token and
     * regained network.
     */
    public void setAlias(Context context, String alias) {
        this.alias = alias;
        registerPush(context);
    }

    /**
     * Only stored here; the secret is sent with the next registerPush post.
     */
    public void setAppSecret(Context context, String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * Picks a brand from the added services and the ROM, then appends the device language.
     */
    public void selectService(BrandSelector selector) {
        this.selector = selector;
        pushName = selector.selectBrand(pushServices, Build.BRAND);
        this.pushName = appendLanguage(pushName);
    }

    class RegisterCallback implements HttpUtil.RegisterCallback {

        private Context context;

        RegisterCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onResult(boolean isSuccess) {
            // Success sets 2, so a later new token can post again. Failure sets 0, so the
            // scheduled retry is not blocked.
            state.set(isSuccess ? 2 : 0);
            if (!isSuccess) {
                // Retries every 30 s on the main looper (the post's own thread has none) until a
                // post succeeds or token or alias is cleared.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getOuter().registerPush(context);
                    }
                }, 30_000);
            }
        }

        private PushCenter getOuter() {
            return PushCenter.this;
        }
    }

    /**
     * 根据机型选择push服务
     */
    public static class BrandSelector {

        /**
         * Checks the ROM in a fixed order: xiaomi, huawei, oppo, vivo, meizu, then fcm if
         * available. The brand argument is only logged.
         */
        public String selectBrand(Map<String, PushService> pushServices, String brand) {
            LogUtils.logInfo(TAG, pushServices.toString() + "  brand : " + brand);
            if (pushServices.containsKey("xiaomi") && RomUtil.isXiaomi()) {
                return "xiaomi";
            }
            if (pushServices.containsKey("huawei") && RomUtil.isHuawei()) {
                return "huawei";
            }
            if (pushServices.containsKey("oppo") && RomUtil.isOppo()) {
                return "oppo";
            }
            if (pushServices.containsKey("vivo") && RomUtil.isVivo()) {
                return "vivo";
            }
            if (pushServices.containsKey("meizu") && RomUtil.isMeizu()) {
                return "meizu";
            }
            if (pushServices.containsKey("fcm") && pushServices.get("fcm").isAvailable()) {
                return "fcm";
            }
            // The fallback is returned even when no xiaomi service was added, so getCurrentService
            // then yields null.
            return "xiaomi";
        }
    }


    /**
     * Alternative to selectService: "huawei" becomes "huawei_" followed by the device language.
     */
    public void setPushName(String pushName) {
        this.pushName = appendLanguage(pushName);
    }

    /**
     * 关闭
     */
    public void turnOff(final Context context) {
        // The network receiver is dropped first so a reconnect cannot trigger registration. Then
        // the user is logged out and the service is stopped.
        if (connectionReceiver != null) {
            connectionReceiver.unregister();
            connectionReceiver = null;
        }
        // Runs before stop so the service can still unset the alias.
        resetAlias(context);
        if (null != getCurrentService()) {
            getCurrentService().stop();
        }
    }

    /**
     * 重置登录状态，回到登录前
     */
    public void resetAlias(Context context) {
        // Returns when already logged out, so HttpUtil.unregister runs once per alias that was
        // set.
        if (TextUtils.isEmpty(alias)) {
            return;
        }
        if (null != getCurrentService()) {
            getCurrentService().unsetAlias(alias);
        }
        // Clearing the alias makes registerPush return early until it is set again. The token is
        // kept because a running service does not deliver it again.
        state.set(0);
        alias = "";
        HttpUtil.unregister(context);
    }
}
