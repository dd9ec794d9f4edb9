/*
 * Adapts a ResultCallback to the Callback base class by forwarding success and failure. Start,
 * progress and end stay inherited no-ops, and a null callback discards every event.
 */
package app.net;

import app.net.callback.ResultCallback;

public class DelegatingCallback extends Callback {
    protected ResultCallback callback = null;

    public DelegatingCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(int code, int subCode, String message) {
        if (this.callback != null) {
            this.callback.onFailure(code, subCode, message);
        }
    }

    @Override
    public void onSuccess(String result) {
        if (this.callback != null) {
            this.callback.onSuccess(result);
        }
    }
}
