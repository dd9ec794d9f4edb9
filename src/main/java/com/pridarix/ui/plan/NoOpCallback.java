/*
 * Gives SessionAwareCallback subclasses empty API-error and session-expiry handlers, so callers
 * override only what they need.
 */
package com.pridarix.ui.plan;

import app.net.callback.SessionAwareCallback;

public abstract class NoOpCallback extends SessionAwareCallback {

    @Override
    public void onApiError(int statusCode, int errorCode, String errorMsg) {
    }

    @Override
    public void onSessionExpired(int statusCode, int errorCode, String errorMsg) {
    }
}
