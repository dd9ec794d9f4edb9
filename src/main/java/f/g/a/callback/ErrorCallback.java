/*
 * Adds an exception path to the outcome callback, used when a request throws.
 */
package f.g.a.callback;

public interface ErrorCallback extends Callback {
    void onError(Exception e);
}
