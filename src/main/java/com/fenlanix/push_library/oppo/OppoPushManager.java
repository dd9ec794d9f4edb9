/*
 * Adapts the OPPO push SDK's PushManager singleton to the PushService interface. start registers
 * with the app key and secret, and the SDK answers asynchronously through the inner
 * OppoPushCallback, which passes a successful registration ID to the PushCallback given to
 * setCallback. setCallback should therefore be called before start, or the registration result is
 * only logged. stop unregisters only when the SDK already holds a registration ID, and alias calls
 * are forwarded straight to the SDK.
 */
package com.fenlanix.push_library.oppo;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.mcssdk.PushManager;
import com.heytap.mcssdk.callback.PushAdapter;
import com.heytap.mcssdk.mode.SubscribeResult;
import com.fenlanix.push_library.LogUtil;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushService;

import app.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class OppoPushManager implements PushService {
    private String appKey,appSecret,appId;
    private PushCallback messageProvider;
    private Context context;
    /**
     * Counts re-registration attempts after failed onRegister results and is never reset, so at
     * most three retries happen over the object's lifetime.
     */
    private int retryCount = 0;
    public OppoPushManager(Context context,String appId,String key,String secret){
        this.appId = appId;
        this.appKey = key;
        this.appSecret  = secret;
        this.context = context;
    }

    @Override
    public void start() {
        try {
            // Exceptions from the SDK are caught and only logged, so a failed start leaves no
            // registration and tells the callback nothing.
            PushManager.getInstance().register(context, appKey, appSecret, new OppoPushCallback());
            LogUtils.logInfo("OppoPushManager", "注册OPPO push registerPush");
        }catch (Exception e){
            LogUtil.logDebug("OppoPushManager", "注册OPPO push registerPush 异常 e=%s", e.getMessage());
        }
    }



    @Override
    public void setCallback(PushCallback cb) {
        messageProvider = cb;
    }

    @Override
    public void stop() {
        // Skips unRegister when the SDK holds no registration ID, for instance when stop runs
        // before registration succeeded.
        if(!TextUtils.isEmpty(PushManager.getInstance().getRegisterID())) {
            PushManager.getInstance().unRegister();
        }
        LogUtil.logDebug("OppoPushManager", "注销OPPO推送 unRegisterPush  registerid=%s", PushManager.getInstance().getRegisterID());
    }

    @Override
    public boolean isAvailable() {
        // Both appId and appKey must be non-empty before the device support check is made.
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)){
            return false;
        }
        return PushManager.isSupportPush(context);
    }

    @Override
    public void setAlias(String alias) {
        LogUtil.logDebug("OppoPushManager", "注册OPPO push setAlias alias=%s", alias);
        // The SDK takes a list, so the single alias is wrapped in a one-element list, and the
        // outcome arrives later in onSetAliases.
        List<String> alias_list = new ArrayList<String>();
        alias_list.add(alias);
        PushManager.getInstance().setAliases(alias_list);

    }

    @Override
    public void unsetAlias(String alias) {
        PushManager.getInstance().unsetAlias(alias);
    }

    @Override
    public String getName(){
        return "oppo";
    }

    private class OppoPushCallback extends PushAdapter{

        @Override
        public void onRegister(int code, String oppoTokenStr) {
            LogUtil.logDebug("OppoPushManager", "onRegister code=%d result=%s", code, oppoTokenStr);
            // Code 0 means success. Any other code calls getRegister again while retryCount is
            // below 3: failures one to three retry (the count becomes 1, 2, 3), and a fourth
            // failure is only logged.
            if(code == 0) {
                if(messageProvider!=null){
                    messageProvider.onRegistered(context, "oppo", oppoTokenStr);
                }
            } else if(retryCount < 3) {
                retryCount ++;
                PushManager.getInstance().getRegister();
                LogUtil.logDebug("OppoPushManager", "onRegister retry %d", retryCount);
            }
        }

        @Override
        public void onUnRegister(int code) {
            LogUtil.logDebug("OppoPushManager", "onUnRegister code %d ", code);
        }

        @Override
        public void onGetNotificationStatus(int code, int status) {
        }

        @Override
        public void onSetAliases(int code, List<SubscribeResult> list) {
            // Only the first SubscribeResult is logged, while a null or empty list is logged as it
            // is.
            if(list!=null&&list.size()>0){
                LogUtil.logDebug("OppoPushManager", "onSetAliases code=%d result=%s", code, list.get(0).toString());
            } else {
                LogUtil.logDebug("OppoPushManager", "onSetAliases code=%d result=%s", code, list);

            }

        }
    }
}
