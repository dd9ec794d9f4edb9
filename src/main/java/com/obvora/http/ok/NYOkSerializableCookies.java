/*
 * Makes an OkHttp Cookie storable through Java serialization, which Cookie itself does not
 * support. Both cookie fields are transient; writeObject writes the cookie's attributes one by one
 * and readObject rebuilds a new Cookie from them. getCookie returns the rebuilt cookie after
 * deserialization and the wrapped one before.
 */
package com.obvora.http.ok;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

public class NYOkSerializableCookies implements Serializable {

    private final transient Cookie cookie;
    private transient Cookie restoredCookie;

    public NYOkSerializableCookies(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Order is name, value, expiry, domain, path, then the secure, httpOnly, hostOnly and
     * persistent flags; readObject must read the same order and types.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        out.writeLong(cookie.expiresAt());
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
        out.writeBoolean(cookie.persistent());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        long expiresAt = in.readLong();
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();
        boolean persistent = in.readBoolean();

        Cookie.Builder cookieBuilder = new Cookie.Builder()
                .name(name)
                .value(value)
                .expiresAt(expiresAt);
        // A host-only cookie is restored with hostOnlyDomain so it keeps matching only its exact
        // host.
        cookieBuilder = hostOnly ? cookieBuilder.hostOnlyDomain(domain) : cookieBuilder.domain(domain);
        cookieBuilder = cookieBuilder.path(path);
        cookieBuilder = secure ? cookieBuilder.secure() : cookieBuilder;
        cookieBuilder = httpOnly ? cookieBuilder.httpOnly() : cookieBuilder;
        restoredCookie = cookieBuilder.build();
    }

    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (restoredCookie != null) {
            bestCookie = restoredCookie;
        }
        return bestCookie;
    }
}
