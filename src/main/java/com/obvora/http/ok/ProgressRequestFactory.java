/*
 * Wraps a request body so its writes report progress to the given listener.
 */
package com.obvora.http.ok;

import okhttp3.RequestBody;

public class ProgressRequestFactory {
    public static ProgressRequestBody wrap(RequestBody requestBody, ProgressListener listener) {
        return new ProgressRequestBody(requestBody, listener);
    }
}
