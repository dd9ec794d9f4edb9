/*
 * Bridges OkHttp's asynchronous call results, and upload progress reported through
 * ProgressListener, to an app Callback whose methods all run on the main thread. Each OkHttp hook
 * turns its outcome into a message with one of the REQUEST_* codes and posts it to a main-looper
 * Handler, which unpacks it and calls the matching callback method. A 2xx JSON body without the
 * text errorcode goes to onSuccess; non-JSON bodies, bodies carrying an errorcode, non-2xx codes,
 * transport errors and exceptions go to onFailure; a cancelled call goes to onEnd.
 */
package com.obvora.http.ok;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.logging.LogUtils;
import app.net.Callback;
import app.notify.CrashLogger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCallback implements okhttp3.Callback, ProgressListener {
    private final static String TAG = "a";
    /**
     * Message codes for the main-thread handler; each post method below sends one and
     * handleMessage maps it back to a callback method.
     */
    private final static int REQUEST_START = 0x100;
    private final static int REQUEST_PROGRESS = 0x100 + 1;
    private final static int REQUEST_RESPONSE = 0x100 + 2;
    private final static int REQUEST_FAILURE = 0x100 + 3;
    private final static int REQUEST_CANCELED = 0x100 + 4;
    /**
     * Fallback used when no callback is supplied, so the handler never calls through null; its two
     * overridden methods only log a warning.
     */
    private final static Callback EMPTY_CALLBACK = new Callback() {
        @Override
        public void onFailure(int status, int errorcode, String message) {
            LogUtils.logWarning(TAG, "not set callback for onFailure() " + status + ":" + message);
        }

        @Override
        public void onSuccess(String json) {
            LogUtils.logWarning(TAG, "not set callback for onSuccess(): " + json);
        }
    };

    private Callback callback = null;

    public ApiCallback(Callback callback) {
        this.callback = (callback == null ? EMPTY_CALLBACK : callback);
    }

    /**
     * Builds the log text, e.g. a 404 on GET gives a first line '## RESPONSE ==> 404 -- GET', then
     * the URL on the next line, then the body or error text.
     */
    private static String logResponse(Request request, int statusCode, String logMessage) {
        return "## RESPONSE ==> " + statusCode + " -- " + request.method() + "\n" + request.url().toString() + "\n" + logMessage;
    }

    /**
     * True only when a Content-Type header exists and contains application/json, so
     * 'application/json; charset=utf-8' passes while a missing header or 'text/html' fails.
     */
    private static boolean isJsonResponse(Headers headers) {
        String contentType = (headers != null ? headers.get("Content-Type") : null);
        if (contentType != null && contentType.contains("application/json"))
            return true;
        return false;
    }

    /**
     * Bound to the main looper, so every callback method runs on the main thread in the order the
     * messages were posted, whichever network thread posted them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_START:
                    callback.onStart();
                    break;
                // A cancelled call ends with onEnd and no onFailure.
                case REQUEST_CANCELED:
                    callback.onEnd();
                    break;
                case REQUEST_RESPONSE:
                    ResultEvent res_rsp = (ResultEvent) msg.obj;
                    callback.onSuccess(res_rsp.message);
                    break;
                case REQUEST_FAILURE:
                    ResultEvent err_rsp = (ResultEvent) msg.obj;
                    callback.onFailure(err_rsp.status, err_rsp.errorCode, err_rsp.message);
                    break;
                case REQUEST_PROGRESS:
                    ProgressEvent info = (ProgressEvent) msg.obj;
                    callback.onProgress(info.current, info.total);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    private void postCanceled() {
        handler.sendEmptyMessage(REQUEST_CANCELED);
    }

    private void postFailure(int status, int errorCode, String errorMessage) {
        Message message = handler.obtainMessage();
        message.what = REQUEST_FAILURE;
        message.obj = new ResultEvent(status, errorCode, errorMessage);
        handler.sendMessage(message);
    }

    private void postProgress(long current, long total) {
        Message message = handler.obtainMessage();
        message.what = REQUEST_PROGRESS;
        message.obj = new ProgressEvent(current, total);
        handler.sendMessage(message);
    }

    /**
     * Sends the start message; reached from onRequestStart when the first upload bytes are
     * written, so the callback's onStart fires then.
     */
    private void postSuccess() {
        handler.sendEmptyMessage(REQUEST_START);
    }

    private void postResponse(String json) {
        Message message = handler.obtainMessage();
        message.what = REQUEST_RESPONSE;
        message.obj = new ResultEvent(json);
        handler.sendMessage(message);
    }

    @Override
    public void onRequestStart() {
        postSuccess();
    }

    /**
     * Called by ProgressRequestBody as bytes are written; the done flag is dropped and the
     * callback receives just the byte counts.
     */
    @Override
    public final void onRequestProgress(long current, long total, boolean done) {
        postProgress(current, total);
    }

    /**
     * OkHttp calls this on a background thread for transport errors and cancellation;
     * call.isCanceled() tells the two apart, and only the non-cancelled case reaches onFailure,
     * with status and error code 0. The -1 in the log marks that no HTTP response arrived.
     */
    @Override
    public final void onFailure(Call call, IOException error) {
        StringBuilder errorMessage = new StringBuilder();

        if (call.isCanceled()) {
            errorMessage.append("请求被取消");
            postCanceled();
        } else {
            errorMessage.append("网络故障，请检查手机的网络情况");
            postFailure(0, 0, "网络故障，请检查手机的网络情况");
        }
        if (error != null) {
            errorMessage.append("\n");
            errorMessage.append(error.getLocalizedMessage());
            errorMessage.append("\n");
            errorMessage.append(error.getMessage());
        }

        LogUtils.logError(TAG, logResponse(call.request(), -1, errorMessage.toString()));
    }

    @Override
    public final void onResponse(final Call call, final Response response) {
        try {
            // string() reads the whole body into memory and closes it, so it can be read only
            // once; an IOException here lands in the outer catch.
            String res_string = response.body().string();
            LogUtils.logDebug(TAG, logResponse(call.request(), response.code(), res_string));

            // isSuccessful means a 2xx code; any other code becomes a failure whose error code is
            // the HTTP code, with status 200.
            if (response.isSuccessful()) {
                if (!isJsonResponse(response.headers())) {
                    postFailure(200, 0, "响应的数据格式不正确");
                    Log.w(TAG, response.headers().toString());
                    return;
                }

                // A plain substring test, so the word anywhere in the body, even inside a value,
                // routes it here. Example: {"errorcode":5,"message":""} gives onFailure(200, 5,
                // default text) because the message is empty; a missing errorcode key reads as 0.
                if (res_string.contains("errorcode")) {
                    try {
                        JSONObject res_json = new JSONObject(res_string);
                        int errCode = res_json.optInt("errorcode");
                        String errMessage = res_json.optString("message");
                        postFailure(200, errCode, (TextUtils.isEmpty(errMessage)) ? "操作失败" : errMessage);
                    } catch (JSONException e) {
                        postFailure(200, 0, "返回数据内容不完整");
                    }
                    return;
                }

                postResponse(res_string);
            } else {
                postFailure(200, response.code(), "系统繁忙，请稍后重试");
            }
        } catch (Exception e) {
            postFailure(200, response.code(), "IOException");
            CrashLogger.logException(e);
        }
    }

    /**
     * Holds one progress report from the upload thread until the handler delivers it.
     */
    private class ProgressEvent {
        final long current;
        final long total;

        ProgressEvent(long current, long total) {
            this.current = current;
            this.total = total;
        }
    }

    /**
     * Result payload for the handler; the one-argument form is a success with status 200 and error
     * code 0.
     */
    private class ResultEvent {
        final int status;
        final int errorCode;
        final String message;

        ResultEvent(String message) {
            this(200, 0, message);
        }

        ResultEvent(int status, int errorCode, String message) {
            this.status = status;
            this.errorCode = errorCode;
            this.message = message;
        }
    }
}
