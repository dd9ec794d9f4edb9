/*
 * Failures are ignored by an empty onFailure; subclasses supply only onSuccess.
 */
package app.net.callback;

public abstract class DefaultFailureCallback implements ResultCallback {
    public void onFailure(int code, int subCode, String message) {

    }
}
