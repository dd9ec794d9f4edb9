/*
 * Hooks for the start and byte-by-byte progress of a request body write.
 */
package com.obvora.http.ok;

public interface ProgressListener {
    void onRequestStart();

    void onRequestProgress(long current, long total, boolean done);
}
