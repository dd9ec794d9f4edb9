/*
 * Reports this app's push registration to a push server over HTTP and removes it again. register
 * builds a JSON payload of app, device, token and notification details and posts it on a new
 * thread, passing success to a callback. unregister sends a DELETE for the device id on a new
 * thread and ignores the result. Both read the server base from the "pridarix.push" system
 * property, falling back to a default. Both use request helpers that return the response body on
 * HTTP 200 and null otherwise.
 */
package com.fenlanix.push_library;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import app.logging.DeviceUtil;
import app.logging.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {


  /**
   * Reads the whole stream in 1 KB chunks and decodes it once at the end, so multi-byte characters
   * split across chunks stay intact; returns "" for a null stream or a read error.
   */
  private static String readStream(InputStream is, String encoding) {
    ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int len = -1;
    String result = "";
    if (is != null) {
      try {
        while ((len = is.read(buffer)) != -1) {
          outSteam.write(buffer, 0, len);
        }
        result = new String(outSteam.toByteArray(), encoding);
        outSteam.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  private static String sendDelete(URL url) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(3000);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("DELETE");
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Length", String.valueOf(0));
      conn.connect();

      // Any status other than 200, including other 2xx codes, yields null; the connection is
      // disconnected in every case.
      if (conn.getResponseCode() == 200) {
        InputStream input = conn.getInputStream();
        try {
          return readStream(input, "utf-8");
        } finally {
          input.close();
        }
      }


    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

    return null;
  }

  private static String getVersionName(Context context) {
    // Returns "" when the package info cannot be read.
    String strVersionName = "";
    try {
      strVersionName = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      LogUtils.logException(e);
    }
    return strVersionName;
  }

  private static String postJson(URL url, JSONObject json) {
    // The JSON text is sent as bytes in the platform default charset, labelled with the
    // form-urlencoded content type.
    return postBytes(url, json.toString().getBytes(), "application/x-www-form-urlencoded");
  }

  private static String postBytes(URL url, byte[] data, String contentType) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(3000);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", contentType);
      conn.setRequestProperty("Content-Length", String.valueOf(data.length));
      conn.connect();
      OutputStream output = conn.getOutputStream();
      try {
        output.write(data, 0, data.length);
      } finally {
        output.close();
      }


      if (conn.getResponseCode() == 200) {
        InputStream input = conn.getInputStream();
        try {
          return readStream(input, "utf-8");
        } finally {
          input.close();
        }
      }

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

    // null marks a failed request
    return null;
  }

  public interface RegisterCallback {
    void onResult(boolean result);
  }

  public static void register(Context context, String appkey, String token, String deviceId, String coToken,
                              String vendor, String builtinChannelId, String builtinChannelName, RegisterCallback cb) {
    URL url;
    try {
      url = new URL(System.getProperty("pridarix.push", "https://www.push-server.example") + "/push/register");
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return;
    }

    // With neither token present nothing is sent and the callback is never called; either token
    // alone is enough.
    if (TextUtils.isEmpty(token) && TextUtils.isEmpty(coToken)) {
      LogUtils.logWarning("HttpUtil", "missing token or pass-through token");
      return;
    }
    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

    // The body has the shape {"android": {...}}, with token, voip, channel_id and channel_name
    // added only when non-empty.
    JSONObject root = new JSONObject();

    JSONObject regData = new JSONObject();
    try {
      regData.put("appid", context.getPackageName()); // use application package name as appid
      regData.put("alias", appkey);
      regData.put("devid", deviceId);
      if (!TextUtils.isEmpty(token)) {
        regData.put("token", token);
      }
      if (!TextUtils.isEmpty(coToken)) {
        regData.put("voip", coToken);
      }
      regData.put("notification", notificationManagerCompat.areNotificationsEnabled());
      regData.put("osver", Build.VERSION.RELEASE);
      regData.put("swver", getVersionName(context));
      regData.put("vendor", vendor);

      if (!TextUtils.isEmpty(builtinChannelId)) {
        regData.put("channel_id", builtinChannelId);
      }

      if (!TextUtils.isEmpty(builtinChannelName)) {
        regData.put("channel_name", builtinChannelName);
      }

      root.put("android", regData);
    } catch (JSONException e) {
      // A JSON failure is only logged; the request is still sent with whatever fields were added
      // before it.
      LogUtils.logException(e);
    }

    // The network call runs off the caller's thread, so the callback also runs on this new thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        String response = HttpUtil.postJson(url, root);
        LogUtils.logInfo("HttpUtil", "reg " + response);
        if (cb != null) {
          // An HTTP 200 reply counts as success even with an empty body, because readStream
          // returns "" rather than null; a 500, for example, gives null and the callback receives
          // false.
          cb.onResult(response != null);
        }
      }
    }).start();
  }

  public static void unregister(Context context) {

    URL url;
    try {
      String deviceId = DeviceUtil.getDeviceId(context);
      LogUtil.logDebug("HttpUtil", "unregister %s", deviceId);
      url = new URL(String.format(System.getProperty("pridarix.push", "https://www.push-server.example") + "/push/register/device/%s", deviceId));
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return;
    }


    // The DELETE result is discarded, so the caller gets no signal of success or failure.
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpUtil.sendDelete(url);
      }
    }).start();
  }
}
