package app.net.callback;

/**
 * Receives a request's outcome: the result string on success, or code, subCode and message on
 * failure.
 */
public interface ResultCallback {
    /**
     * 返回成功的结果
     * @param result
     */
    void onSuccess(String result);

    /**
     * 返回错误
     * @param code  error code
     * @param subCode   error sub code
     * @param message   error message
     */
    void onFailure(int code, int subCode, String message);
}
