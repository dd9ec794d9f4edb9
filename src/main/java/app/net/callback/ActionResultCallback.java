/*
 * Reduces success to onComplete, discarding the server's result text; onSuccess is final, so
 * subclasses cannot read it. ToastFailureCallback fills in both sides: completion does nothing,
 * and each failure shows its message as a short toast on the given context.
 */
package app.net.callback;

import android.content.Context;
import android.widget.Toast;

/**
 * 成功只需要一段直接执行的代码
 * 错误则常常需要有错误回调，统一思路，
 * ToastFailureCallback 是统一处理错误的 mixin
 */
public abstract class ActionResultCallback implements ResultCallback{

    public abstract void onComplete();

    @Override
    public final void onSuccess(String result) {
        onComplete();
    }

    public static class ToastFailureCallback extends ActionResultCallback {
        Context context;

        public ToastFailureCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onFailure(int code, int subCode, String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
