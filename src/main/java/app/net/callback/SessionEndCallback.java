/*
 * Session-aware callback whose success calls onComplete, dropping the result text.
 */
package app.net.callback;

public abstract class SessionEndCallback extends SessionAwareCallback{
    public abstract void onComplete();

    @Override
    public final void onSuccess(String result) {
        onComplete();
    }
}
