/*
 * Turns every failure callback into a single handleFailure call, dropping the status and error
 * codes, and ignores completion.
 */
package com.obvora.model.call;

import app.net.callback.ActionResultCallback;

public abstract class RequestCallbackAdapter extends ActionResultCallback {

    protected abstract void handleFailure();

    @Override
    public void onFailure(int statusCode, int errorCode, String responseString) {
        handleFailure();
    }

    @Override
    public void onComplete() {

    }
}
