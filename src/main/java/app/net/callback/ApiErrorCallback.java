/*
 * Session-aware callback whose failure branches both do nothing; subclasses supply only onSuccess.
 */
package app.net.callback;

public abstract class ApiErrorCallback extends SessionAwareCallback{
    @Override
    public void onApiError(int code, int subCode, String message) {

    }

    @Override
    public void onSessionExpired(int code, int subCode, String message) {

    }

}
