/*
 * Wraps a RequestBody so every write to the network reports progress to a ProgressListener.
 * writeTo routes the wrapped body's output through a counting forwarding sink; the first write
 * fires onRequestStart, and each write then reports bytes written so far against the total length.
 * A null listener is replaced by one that only logs warnings.
 */
package com.obvora.http.ok;

import app.logging.LogUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    private final String tag = ProgressRequestBody.class.getSimpleName();
    private final RequestBody body;
    private final ProgressListener listener;
    private BufferedSink bufferedSink;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener listener) {
        body = requestBody;
        if (listener != null)
            this.listener = listener;
        else
            this.listener = new ProgressListener() {
                @Override
                public void onRequestStart() {
                    LogUtils.logWarning(tag, "ProgressRequestBody类 未实现 onRequestStart");
                }

                @Override
                public void onRequestProgress(long current, long total, boolean done) {
                    LogUtils.logWarning(tag, "ProgressRequestBody类 未实现 onRequestProgress");
                }
            };
    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            // -100 marks not started; the first write swaps it for contentLength(), which is -1
            // when unknown, so done is then never true. A 3000-byte body written as 2048 then 952
            // bytes reports (2048, 3000, false), then (3000, 3000, true).
            private long length = -100L;
            private long written = 0L;

            @Override
            public void write(Buffer buffer, long byteCount) throws IOException {
                super.write(buffer, byteCount);
                if (length == -100L) {
                    length = contentLength();
                    listener.onRequestStart();
                }
                written += byteCount;
                listener.onRequestProgress(written, length, written == length);
            }
        };
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each writeTo builds a fresh counting sink, so a repeated write counts from zero; flush
        // pushes the last buffered bytes through the counter before returning.
        bufferedSink = Okio.buffer(wrapSink(sink));
        body.writeTo(bufferedSink);
        bufferedSink.flush();
    }
}
