/*
 * Keeps cookies in memory keyed first by host and then by 'name@domain', and mirrors them into
 * private shared preferences. Preferences hold two kinds of string entries: each host maps to a
 * comma-joined list of cookie keys, and each cookie key maps to its cookie, Java-serialized
 * through NYOkSerializableCookies and written as uppercase hex. The constructor rebuilds the
 * memory map from those entries; saveCookie updates memory, then writes both entries
 * asynchronously with apply().
 */
package com.obvora.http.ok;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.notify.CrashLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieStore {

    private final SharedPreferences prefs;
    private final Map<String, ConcurrentHashMap<String, Cookie>> cookies;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("Cookies_Prefs", Context.MODE_PRIVATE);
        cookies = new ConcurrentHashMap<>();

        // Load any previously stored cookies into the store
        Map<String, ?> prefsMap = prefs.getAll();
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            // Every entry is read as a host list; a token naming no stored string, or a cookie
            // that fails to decode, is skipped.
            String[] cookieNames = TextUtils.split((String) entry.getValue(), ",");
            for (String name : cookieNames) {
                String encodedCookie = prefs.getString(name, null);
                if (encodedCookie != null) {
                    Cookie decodedCookie = decodeCookie(encodedCookie);
                    if (decodedCookie != null) {
                        if (!cookies.containsKey(entry.getKey()))
                            cookies.put(entry.getKey(), new ConcurrentHashMap<String, Cookie>());
                        cookies.get(entry.getKey()).put(name, decodedCookie);
                    }
                }
            }
        }
    }

    /**
     * A cookie whose expiry is at or before now is dropped from memory instead of stored, and the
     * host's key list is rewritten either way.
     */
    public void saveCookie(HttpUrl url, Cookie cookie) {
        String name = cookieKey(cookie);
        // Makes the check-and-create of a host's map atomic, so two saves for a new host share one
        // map.
        synchronized (cookies) {
            if (!cookies.containsKey(url.host()))
                cookies.put(url.host(), new ConcurrentHashMap<String, Cookie>());
        }
        if (cookie.expiresAt() > System.currentTimeMillis()) {
            cookies.get(url.host()).put(name, cookie);
        } else {
            cookies.get(url.host()).remove(name);
        }

        SharedPreferences.Editor ctxEditor = prefs.edit();
        ctxEditor.putString(url.host(), TextUtils.join(",", cookies.get(url.host()).keySet()));
        ctxEditor.putString(name, encodeCookie(new NYOkSerializableCookies(cookie)));
        ctxEditor.apply();
    }

    /**
     * Two uppercase hex digits per byte, e.g. byte 10 gives '0A' and byte -1 gives 'FF'; the
     * padding keeps every byte two characters so hexToBytes can split by pairs.
     */
    protected String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte element : bytes) {
            int v = element & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Returns null when the data cannot be deserialized; the error goes to the crash logger.
     */
    protected Cookie decodeCookie(String cookieString) {
        byte[] bytes = hexToBytes(cookieString);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        Cookie cookie = null;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            cookie = ((NYOkSerializableCookies) objectInputStream.readObject()).getCookie();
        } catch (IOException e) {
            CrashLogger.logException(e);
        } catch (ClassNotFoundException e) {
            CrashLogger.logException(e);
        }

        return cookie;
    }

    protected String encodeCookie(NYOkSerializableCookies cookie) {
        if (cookie == null)
            return null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (IOException e) {
            CrashLogger.logException(e);
            return null;
        }

        return bytesToHex(os.toByteArray());
    }

    /**
     * Matches on exact host only; no path, secure or expiry check happens here.
     */
    public List<Cookie> loadCookies(HttpUrl url) {
        ArrayList<Cookie> ret = new ArrayList<>();
        if (cookies.containsKey(url.host()))
            ret.addAll(cookies.get(url.host()).values());
        return ret;
    }

    /**
     * A cookie named sid on domain d gives 'sid@d', so same-named cookies of different domains
     * stay apart.
     */
    protected String cookieKey(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain();
    }

    public List<Cookie> getAllCookies() {
        ArrayList<Cookie> ret = new ArrayList<>();
        for (String key : cookies.keySet())
            ret.addAll(cookies.get(key).values());
        return ret;
    }

    /**
     * Reads pairs of characters, e.g. '4F' gives (4 << 4) + 15 = 79; the string must have even
     * length.
     */
    protected byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }
}
