/*
 * Connects Huawei Mobile Services push to PushService. start turns push on, and once that task
 * succeeds it fetches a token on a new background thread and reports it to the PushCallback given
 * to setCallback. HuaweiPushMessageService reads this object's context and callback through its
 * getters to deliver refreshed tokens and messages. stop turns push off, and the alias calls do
 * nothing.
 */
package com.fenlanix.push_library.platform.huawei;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.push.HmsMessaging;
import com.fenlanix.push_library.LogUtil;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushService;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import app.logging.LogUtils;

public class HuaweiPushManager implements PushService {
    private Context context;
    private PushCallback messageProvider;
    private String appId;
    public HuaweiPushManager(Context context, String appId){
        super();
        this.context = context;
        this.appId = appId;
        LogUtil.logDebug("HwPushManager", "appId %s",appId);
    }

    @Override
    public void start() {
        // The turnOnPush result arrives asynchronously. A token is requested only after it
        // succeeds, and a failure is logged with the task's exception message.
        HmsMessaging.getInstance(context).turnOnPush().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.isSuccessful()){
                    requestToken();
                }else {
                    LogUtils.logError("HwPushManager","turnOnPush failed: ret=" + task.getException().getMessage());
                }
            }
        });
    }

    private void requestToken(){
        // getToken returns the token directly, so it runs on a fresh thread rather than the
        // caller's, with one thread for each successful turnOnPush.
        new Thread(){
            @Override
            public void run() {
                try {
                    // An empty token is only logged, and exceptions are caught inside the thread,
                    // so neither reaches the callback.
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    if(!TextUtils.isEmpty(token)) {
                        if (messageProvider != null) {
                            messageProvider.onRegistered(context, "huawei", token);
                        } else {
                            LogUtils.logError("HwPushManager","no messageProvider");
                        }
                    } else {
                        Log.w("HwPushManager", "no Token ");
                    }
                }catch (Exception e){
                    LogUtil.logInfo("HwPushManager", "getToken failed.", e);
                }
            }
        }.start();
    }

    @Override
    public void setCallback(PushCallback cb) {
        messageProvider = cb;
    }

    @Override
    public void stop() {
        HmsMessaging.getInstance(context).turnOffPush();
    }

    @Override
    public boolean isAvailable() {
        // Requires a non-empty appId and HMS reporting ConnectionResult.SUCCESS for this context,
        // and the HMS check is skipped when appId is empty.
        return !TextUtils.isEmpty(appId)
                &&  (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)) == ConnectionResult.SUCCESS;
    }

    @Override
    public void setAlias(String alias) {

    }

    @Override
    public void unsetAlias(String alias) {

    }

    /**
     * Package-private so that HuaweiPushMessageService can pass this context to the callback.
     */
    Context getContext(){
        return context;
    }
    public PushCallback getMessageProvider(){
        return messageProvider;
    }
    @Override
    public String getName(){
        return "huawei";
    }
}
