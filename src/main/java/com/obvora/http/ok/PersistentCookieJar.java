/*
 * Connects OkHttp's cookie handling to PersistentCookieStore: cookies from each response are saved
 * one by one under the response host, and each request gets every cookie stored for its host. A
 * null or empty list saves nothing.
 */
package com.obvora.http.ok;

import android.content.Context;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {

    private final PersistentCookieStore store;

    public PersistentCookieJar(Context context) {
        this.store = new PersistentCookieStore(context);
    }

    public List<Cookie> getCookies() {
        return store.getAllCookies();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return store.loadCookies(url);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (cookies != null && cookies.size() > 0) {
            for (Cookie item : cookies) {
                store.saveCookie(url, item);
            }
        }
    }
}
