/*
 * Wraps Firebase Messaging as a PushService. start turns on automatic initialization and asks
 * Firebase Instance ID for the current token, and FCMTokenCallback passes that token to the
 * PushCallback given to setCallback. Later token refreshes and incoming messages arrive through
 * FCMMessagingService, which reads this object's context and callback through its getters. stop
 * and the alias calls do nothing.
 */
package com.fenlanix.push_library.platform.google;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushService;

import app.logging.LogUtils;

public class FCMPushManager implements PushService {
    private Context context;
    private PushCallback messageProvider;
    /**
     * One listener instance is reused across every start call.
     */
    private FCMTokenCallback tokenCallback = new FCMTokenCallback();
    public FCMPushManager(Context context){
        this.context = context;
    }

    @Override
    public void start() {
        LogUtils.logInfo("FCMPushManager", "  firebase 注册push fcm ");
        try {
            // Any exception from enabling auto-init or requesting the instance ID is logged, and
            // start returns without a token.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(tokenCallback);
        }catch (Exception e){
            LogUtils.logInfo("FCMPushManager", "firebase service getInstanceId failed e ： " + e);
        }

    }

    @Override
    public void setCallback(PushCallback cb) {
        messageProvider = cb;
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isAvailable() {
        // 0 means Google Play services are available
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    @Override
    public void setAlias(String alias) {
    }

    @Override
    public void unsetAlias(String alias) {
    }


    /**
     * Package-private so that FCMMessagingService can pass this context on to the callback.
     */
    Context getContext(){
        return context;
    }
    public PushCallback getMessageProvider(){
        return messageProvider;
    }
    @Override
    public String getName(){
        return "fcm";
    }

    private class FCMTokenCallback implements com.google.android.gms.tasks.OnCompleteListener<InstanceIdResult>{

        @Override
        public void onComplete(Task<InstanceIdResult> task) {
            // A failed task is only logged, so no error reaches the callback and the token request
            // is not retried.
            if(!task.isSuccessful()){
                LogUtils.logInfo("FCMPushManager","获取firebase service token 失败 ");
                return;
            }
            // Get new Instance ID token
            String token = task.getResult().getToken();

            LogUtils.logInfo("FCMPushManager", "获取firebase service token : " + token);
            // Without a callback the token is only logged.
            if(messageProvider!=null) {
                messageProvider.onRegistered(context, "fcm", token);
            }
        }
    }

}
