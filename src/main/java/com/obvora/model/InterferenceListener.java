/*
 * Receives CallInterruptMonitor's signals; onInterferenceStart may arrive repeatedly during one
 * call.
 */
package com.obvora.model;

public interface InterferenceListener {
    void onInterferenceStart();
    void onInterferenceStop();
}
