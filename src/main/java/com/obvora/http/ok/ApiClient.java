/*
 * Sends HTTP requests through one shared OkHttp client that keeps cookies across app restarts and
 * resolves hosts through HttpDnsResolver. Each request method builds a request with a generated
 * User-Agent and JSON headers, enqueues it, and hands over an ApiCallback that delivers the
 * outcome to the caller's Callback on the main thread. upload additionally wraps its multipart
 * body in a ProgressRequestBody whose listener is that same ApiCallback, and returns the Call.
 */
package com.obvora.http.ok;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.logging.LogUtils;
import app.logging.NetworkUtils;
import app.logging.SystemUtils;
import app.net.Callback;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ApiClient {
    private final String tag = ApiClient.class.getSimpleName();
    /**
     * One client for every request, so the cookie jar and connection pool are shared across calls.
     */
    private final OkHttpClient client;
    private Context context;

    /**
     * appName holds the app's version name and appVersion its version code as text; both go into
     * the User-Agent.
     */
    private final String appName, appVersion;

    /**
     * A call may take up to 300 seconds overall and per read or write, but must connect within 10
     * seconds; HttpDnsResolver is a process-wide singleton, so only the first context passed
     * builds it.
     */
    public ApiClient(Context ctx) {
        client = new OkHttpClient.Builder()
                .cookieJar(new PersistentCookieJar(ctx))
                .dns(HttpDnsResolver.getInstance(ctx))
                .callTimeout(300, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        this.appName = SystemUtils.getVersionName(ctx);
        this.appVersion = SystemUtils.getVersionCode(ctx) + "";
        this.context = ctx;
    }

    /**
     * Built per request so the network type reflects the current connection. Shape: 'Android
     * <release>;<manufacturer> Build/<model> (sampleapp <versionName>/<versionCode>)
     * netType/WIFI'; codes 1 to 4 map to 2G, 3G, 4G and WIFI, any other to unknown. Every
     * character outside printable ASCII becomes '?', since OkHttp rejects non-ASCII header values.
     */
    private String buildUserAgent() {
        String systemInfo = String.format("Android %s;%s Build/%s", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
        String appInfo = String.format("sampleapp %s/%s", appName, appVersion);
        int netType = NetworkUtils.getNetworkType3(context);
        String netTypeInfo = (netType == 1 ? "netType/2G" :
                (netType == 2 ? "netType/3G" :
                        (netType == 3 ? "netType/4G" :
                                (netType == 4 ? "netType/WIFI" : "netType/unknown"))
                )
        );
        return String.format("%s (%s) %s", systemInfo, appInfo, netTypeInfo).replaceAll("[^\\x20-\\x7E]", "?");
    }

    /**
     * Common headers for JSON calls; header() replaces an earlier value, so a caller can override
     * any of them on the returned builder.
     */
    private Request.Builder newRequestBuilder(String url) {
        return new Request.Builder()
                .url(url)
                .header("User-Agent", buildUserAgent())
                .header("Accept", "application/json;charset=utf-8")
                .header("Content-Type", "application/json;charset=utf-8")
                .header("x-requested-with", "XMLHttpRequest");
    }

    /**
     * Like every request method except upload, this enqueues asynchronously and returns at once;
     * the outcome reaches the callback on the main thread through ApiCallback.
     */
    public void delete2(String url, Callback callback) {
        LogUtils.logDebug(tag, "delete --> " + url);

        client.newCall(newRequestBuilder(url).delete().build())
                .enqueue(new ApiCallback(callback));
    }

    /**
     * Same as get but adds the version number as the X-Ver-None-Match header.
     */
    public void getWithVersion(String uri, int version, Callback callback) {
        LogUtils.logDebug(tag, "get --> " + uri + "  --> version:" + version);

        Request request = newRequestBuilder(uri)
                .header("X-Ver-None-Match", version + "")
                .build();
        client.newCall(request)
                .enqueue(new ApiCallback(callback));
    }

    public void get(String url, Callback callback) {
        LogUtils.logDebug(tag, "get --> " + url);

        client.newCall(newRequestBuilder(url).build())
                .enqueue(new ApiCallback(callback));
    }

    /**
     * Scans every stored cookie and returns the first whose domain equals the argument exactly,
     * formatted as name=value, e.g. a cookie sid=abc on that domain gives 'sid=abc'; no match
     * gives an empty string. The cast holds because the constructor installs a
     * PersistentCookieJar.
     */
    public String getCookieValue(String uri) {
        PersistentCookieJar pcJar = (PersistentCookieJar) client.cookieJar();
        List<Cookie> cookies = pcJar.getCookies();
        String cookieValue = "";
        for (Cookie cookie : cookies) {
            if (TextUtils.equals(uri, cookie.domain())) {
                cookieValue = cookie.name() + "=" + cookie.value();
                break;
            }
        }
        // a cookie without a name yields an empty result
        return (cookieValue.startsWith("=") ? "" : cookieValue);
    }

    /**
     * POSTs an empty body typed as JSON.
     */
    public void post2(String uri, Callback callback) {
        LogUtils.logDebug(tag, "post --> " + uri);

        Request request = newRequestBuilder(uri)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), ""))
                .build();
        client.newCall(request)
                .enqueue(new ApiCallback(callback));
    }

    public void postJson(String uri, String args, Callback callback) {
        LogUtils.logDebug(tag, "post --> " + uri);
        LogUtils.logDebug(tag, "args --> " + args);

        Request request = newRequestBuilder(uri)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), args))
                .build();
        client.newCall(request)
                .enqueue(new ApiCallback(callback));
    }

    public void postText(String uri, String message, Callback callback) {
        LogUtils.logDebug(tag, "post --> " + uri);
        LogUtils.logDebug(tag, "args --> " + message);

        // The body is text/plain, and this header call replaces the JSON Content-Type set by
        // newRequestBuilder.
        Request request = newRequestBuilder(uri)
                .post(RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), message))
                .header("Content-Type", "text/plain;charset=utf-8")
                .build();
        client.newCall(request)
                .enqueue(new ApiCallback(callback));
    }

    /**
     * Unlike the other methods, returns the Call so the caller can cancel it; a cancelled upload
     * ends in the callback's onEnd.
     */
    public Call upload(String uri, File file, String keyname, String filename, Callback callback) {
        LogUtils.logDebug(tag, "upload --> " + uri);
        LogUtils.logDebug(tag, "args -- > " + (file == null ? "file is null" : file.toString()));
        String fname;

        // Validation failures call the callback directly on the calling thread, not through the
        // main-thread handler, and return null.
        if (file == null) {
            if (callback != null)
                callback.onFailure(0, 0, "error:file cannot find");
            return null;
        }
        // Without a caller-given name, the file's own name is URL-encoded, e.g. 'my photo.jpg'
        // becomes 'my+photo.jpg'.
        if (filename == null || TextUtils.isEmpty(filename)) {
            fname = URLEncoder.encode(file.getName());
        } else {
            fname = filename;
        }
        if (TextUtils.isEmpty(fname)) {
            if (callback != null)
                callback.onFailure(0, 0, "error:file name is empty");
            return null;
        }

        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(keyname, fname, RequestBody.create(MultipartBody.FORM, file))
                .build();
        // One ApiCallback serves as both the body's progress listener and the response callback,
        // so start, progress and result all reach the same Callback through one handler, in
        // posting order.
        ApiCallback upObserver = new ApiCallback(callback);
        // Built without newRequestBuilder, so it carries no x-requested-with header and its
        // Content-Type is multipart form data.
        Request request = new Request.Builder().url(uri)
                .header("User-Agent", buildUserAgent())
                .header("Content-Type", MultipartBody.FORM.toString())
                .header("Accept", "application/json;charset=utf-8")
                .post(ProgressRequestFactory.wrap(body, upObserver))
                .build();

        Call call = client.newCall(request);
        call.enqueue(upObserver);

        return call;
    }
}
