/*
 * Routes failures in two directions: authentication errors reach onSessionExpired with a fixed
 * user-facing message in place of the server's, and all other errors reach onApiError unchanged.
 */
package app.net.callback;

import app.error.ErrorCodes;

public abstract class SessionAwareCallback implements ResultCallback{
    private static boolean isSessionExpired(int code, int subCode) {
        // Counts as expired when code is an auth error, or when code is 200 and subCode is one.
        return ErrorCodes.isAuthError(code) || (code == 200 && ErrorCodes.isAuthError(subCode));
    }

    public abstract void onApiError(int code, int subCode, String message);

    public abstract void onSessionExpired(int code, int subCode, String message);

    @Override
    public final void onFailure(int code, int subCode, String message) {
        if (isSessionExpired(code, subCode)) {
            onSessionExpired(code, subCode, "登录信息已过期，请重新登录");
        } else {
            onApiError(code, subCode, message);
        }
    }

}
