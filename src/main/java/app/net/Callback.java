/*
 * Request callback: success and failure are abstract, while start, progress and end default to
 * doing nothing.
 */
package app.net;

public abstract class Callback {
    public void onStart() {

    }
    public abstract void onFailure(int code, int subCode, String message);

    public abstract void onSuccess(String result);
    public void onProgress(long current, long max) {

    }

    public void onEnd() {

    }
}
