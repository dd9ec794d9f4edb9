/*
 * Progress callback whose success calls onComplete, dropping the result; failure stays abstract.
 */
package app.net.callback;

public abstract class ProgressEndCallback extends ProgressCallback{
    public abstract void onComplete();

    @Override
    public final void onSuccess(String result) {
        onComplete();
    }
}
