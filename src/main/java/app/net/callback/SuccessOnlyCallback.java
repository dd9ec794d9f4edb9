/*
 * Success calls onComplete and drops the result; subclasses still implement onFailure.
 */
package app.net.callback;

public abstract class SuccessOnlyCallback implements ResultCallback{

    public abstract void onComplete();

    public final void onSuccess(String result) {
        onComplete();
    }
}
