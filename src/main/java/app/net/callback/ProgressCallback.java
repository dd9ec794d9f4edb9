/*
 * Adds start, end and progress hooks to ResultCallback; each does nothing unless overridden.
 */
package app.net.callback;

public abstract class ProgressCallback implements ResultCallback{
    public void onStart() {

    }

    public void onEnd() {

    }

    public void onProgress(long current , long sum) {

    }
}
