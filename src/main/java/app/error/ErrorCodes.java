/*
 * Maps account error codes to fixed user-facing messages; 401 and 403 share one message and count
 * as authentication errors, while 404 gets its own.
 */
package app.error;

public class ErrorCodes {
    public static final int ACCOUNT_IS_UNAUTHORIZED = 401; // 用户名或密码错误
    public static final int ACCOUNT_PASSWORD_ERROR = 403; // 用户名或密码错误
    public static final int ACCOUNT_NOT_EXISTS = 404; // 帐号不存在

    public static boolean isAuthError(int code) {
        return ACCOUNT_IS_UNAUTHORIZED == code || ACCOUNT_PASSWORD_ERROR == code;
    }

    /**
     * Returns the fixed message for 401, 403 or 404 and otherwise passes the caller's message back
     * unchanged, even null.
     */
    public static String getErrorMessage(int errorCode, String message) {
        if (ACCOUNT_IS_UNAUTHORIZED == errorCode) {
            return "用户名或密码错误";
        }
        if (ACCOUNT_PASSWORD_ERROR == errorCode) {
            return "用户名或密码错误";
        }
        if (ACCOUNT_NOT_EXISTS == errorCode) {
            return "帐号不存在";
        }
        return message;
    }


}
