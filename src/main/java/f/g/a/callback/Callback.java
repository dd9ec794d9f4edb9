/*
 * Reports the outcome of an operation: success, or a failure code with its message.
 */
package f.g.a.callback;

public interface Callback {
    void onSuccess();

    void onFailure(int code, String message);
}
