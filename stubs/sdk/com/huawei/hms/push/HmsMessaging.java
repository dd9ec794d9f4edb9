// Stand-in for the Huawei HMS push SDK (not served): only the members the app calls. No HMS core runs here, so push is reported unavailable and no token is issued.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;

public class HmsMessaging {
    private static HmsMessaging instance;
    private boolean pushOn;

    private HmsMessaging() {
    }

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new HmsMessaging();
        }
        return instance;
    }

    /** Without HMS core the switch cannot be turned on: the task fails. */
    public Task<Void> turnOnPush() {
        return new Task<Void>() {
            private final Exception error = new IllegalStateException("HMS Core is not available");

            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public Exception getException() {
                return error;
            }

            @Override
            public Task<Void> addOnCompleteListener(OnCompleteListener<Void> listener) {
                listener.onComplete(this);
                return this;
            }
        };
    }

    public Task<Void> turnOffPush() {
        pushOn = false;
        return new Task<Void>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public Exception getException() {
                return null;
            }

            @Override
            public Task<Void> addOnCompleteListener(OnCompleteListener<Void> listener) {
                listener.onComplete(this);
                return this;
            }
        };
    }
}
