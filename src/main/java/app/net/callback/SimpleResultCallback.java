/*
 * Success calls onComplete and drops the result; failure stays for subclasses.
 */
package app.net.callback;

public abstract class SimpleResultCallback implements ResultCallback {

    public abstract void onComplete();

    @Override
    public final void onSuccess(String result) {
        onComplete();
    }
}
