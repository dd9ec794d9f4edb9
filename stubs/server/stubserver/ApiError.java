// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

/**
 * An error reply. The client (ApiCallback) takes a 2xx body containing "errorcode" as a failure with
 * that code and message, and any non-2xx status as a failure whose code is the status; 401 and 403 mean
 * the session has expired (SessionAwareCallback), so they are sent only for that.
 */
public class ApiError extends RuntimeException {
    public static final int BAD_PARAMS = 400;       // parameter missing or malformed
    public static final int PASSWORD_WRONG = 403;   // login only: user name or password wrong (ErrorCodes)
    public static final int NOT_FOUND = 404;        // account or contact does not exist (ErrorCodes)
    public static final int TAKEN = 409;            // phone or mail already registered or bound
    public static final int CODE_EXPIRED = 1001;    // unknown or expired verification code
    public static final int CODE_WRONG = 1002;      // wrong verification code
    public static final int OLD_PASSWORD_WRONG = 1003;

    final int httpStatus;
    final int errorcode;

    private ApiError(int httpStatus, int errorcode, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.errorcode = errorcode;
    }

    /** 200 with {errorcode, message}. */
    public static ApiError code(int errorcode, String message) {
        return new ApiError(200, errorcode, message);
    }

    /** A non-2xx status, e.g. 401 when there is no valid session. */
    public static ApiError status(int httpStatus, String message) {
        return new ApiError(httpStatus, httpStatus, message);
    }

    public static ApiError missing(String name) {
        return code(BAD_PARAMS, "参数缺失: " + name);
    }
}
