/*
 * Relays every Callback event to a single ProgressCallback. Success and failure go through the
 * DelegatingCallback parent, and start, progress and end go through callback2. With a null
 * callback each event is silently dropped.
 */
package app.net;

import app.net.callback.ProgressCallback;

public class CallbackForwarder extends DelegatingCallback{
    private ProgressCallback callback2 = null;
    public CallbackForwarder(ProgressCallback callback) {
        super(callback);
        callback2 = callback;
    }

    @Override
    public void onStart() {
        if (callback2 != null) {
            callback2.onStart();
        }
    }

    @Override
    public void onProgress(long current, long max) {
        if (callback2 != null) {
            callback2.onProgress(current, max);
        }
    }

    @Override
    public void onEnd() {
        if (callback2 != null) {
            callback2.onEnd();
        }
    }
}
