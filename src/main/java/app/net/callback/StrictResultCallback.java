/*
 * Calls onComplete for success and failure alike, so the subclass cannot tell them apart and never
 * sees the result or the error.
 */
package app.net.callback;

public abstract class StrictResultCallback implements ResultCallback{
    public abstract void onComplete();

    @Override
    public final void onFailure(int code, int subCode, String message) {
        onComplete();
    }

    @Override
    public final void onSuccess(String result) {
        onComplete();
    }
}
