/*
 * Adapts the vivo push client to PushService. The constructor decides once whether the service is
 * usable: the client must report support and the manifest check must pass, otherwise isAvailable
 * stays false. start initializes the client and turns push on, and its listener reads the reg id
 * and hands it to setRegId. The receiver in this package feeds the same method, so both paths
 * share one deduplicating step that stores the id and notifies the callback. stop turns push off,
 * and alias results are only logged.
 */
package com.fenlanix.push_library.platform.vivo;

import android.content.Context;
import android.text.TextUtils;

import com.fenlanix.push_library.LogUtil;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushService;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.util.VivoPushException;

import app.logging.LogUtils;

public class VivoPushManager implements PushService {
    public static final String PUSH_FLAG = "vivo";
    private static final String TAG = "VivoPushManager";
    protected Context context;
    private String regId;
    private boolean supported;
    private PushCallback callback;


    public VivoPushManager(Context context) {
        this.context = context;
        // Starts as unsupported so any failed check below leaves the service unavailable.
        this.supported = false;

        // 判断VivoPush是否可用
        if (PushClient.getInstance(context).isSupport()) {
            try {
                // 对AndroidManifest.xml中的配置进行检查，如果有位置不匹配会抛出异常；
                PushClient.getInstance(context).checkManifest();
                this.supported = true;
            } catch (VivoPushException e) {
                // A manifest mismatch is only logged; the service stays unsupported.
                LogUtils.logInfo(TAG, "不支持vivo push  checkManifest e : " + e.getMessage());
            }
        }
    }

    @Override
    public void start() {
        try {
            PushClient.getInstance(context).initialize();
            // 打开push开关，成功后获取RegID
            PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // States 0 and 1 both count as success; any other value is only logged and no
                    // reg id is read.
                    if (state != 0 && state != 1) {
                        LogUtils.logInfo(TAG, "registerPush state " + state);
                    } else {
                        LogUtils.logInfo(TAG, "registerPush ok");
                        String regId = PushClient.getInstance(context).getRegId();
                        setRegId(regId);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from initialize or turnOnPush are logged and swallowed, so the caller
            // sees no failure.
            LogUtil.logDebug(TAG, "注册vivo push registerPush 异常 e=%s", e.getMessage());
        }
    }

    @Override
    public void setCallback(PushCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() {
        PushClient.getInstance(context).turnOffPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                // Unlike start, only state 0 is logged as success here.
                if (state != 0) {
                    LogUtils.logInfo(TAG, "unRegisterPush state " + state);
                } else {
                    LogUtils.logInfo(TAG, "unRegisterPush ok");
                }
            }
        });
        // The stored reg id is not cleared on stop, so a later registration returning the same id
        // will not call onRegistered again.
        LogUtil.logDebug(TAG, "unRegisterPush registerid=%s", this.regId);
    }

    @Override
    public String getName() {
        return PUSH_FLAG;
    }

    @Override
    public boolean isAvailable() {
        return supported;
    }

    public PushCallback getCallback() {
        return this.callback;
    }

    void setRegId(String regId) {
        // Ignores empty ids and repeats: with "abc" stored, another "abc" from the listener or
        // receiver is skipped, while "abd" replaces it and notifies the callback again.
        if (!TextUtils.isEmpty(regId) && !regId.equals(this.regId)) {
            LogUtil.logDebug(TAG, "setRegId %s", regId);
            this.regId = regId;
            PushCallback cb = this.callback;
            if (cb != null) {
                cb.onRegistered(context, PUSH_FLAG, regId);
            }
        }
    }

    @Override
    public void setAlias(String alias) {
        // The listener only logs the returned state; the callback is not told whether binding
        // succeeded.
        PushClient.getInstance(context).bindAlias(alias, new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                LogUtils.logInfo(TAG, "setAlias state " + state);
            }
        });
    }

    @Override
    public void unsetAlias(String alias) {
        PushClient.getInstance(context).unBindAlias(alias, new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                LogUtils.logInfo(TAG, "unsetAlias state " + state);
            }
        });
    }
}
