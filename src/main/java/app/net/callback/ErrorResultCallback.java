/*
 * Adds nothing to ResultCallback; subclasses implement both success and failure.
 */
package app.net.callback;

public abstract class ErrorResultCallback implements ResultCallback{


}
