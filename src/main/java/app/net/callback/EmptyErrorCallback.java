/*
 * Success calls onComplete and discards the result; subclasses handle failure themselves.
 */
package app.net.callback;

public abstract class EmptyErrorCallback extends ErrorResultCallback {

    public abstract void onComplete();

    public final void onSuccess(String result) {
        onComplete();
    }
}
