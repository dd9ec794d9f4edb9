/*
 * Adds nothing to ResultCallback; subclasses must implement onSuccess and onFailure.
 */
package app.net.callback;

public abstract class BaseResultCallback implements ResultCallback{}
