/*
 * An immutable holder of SIP registration settings. It moves between components by Java
 * serialization and is saved as JSON. toJson writes each field under its own name, and fromJson
 * reads the same keys back into a new instance, with a missing key turning into null.
 */
package com.fenlanix.voip.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The SIP account the VOIPService registers with. It travels in the start intent (Serializable)
 * and is kept by AccountStore as JSON.
 */
public class SipAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String displayname;
    private final String userinfo;
    private final String domain;
    private final String proxyServer;
    private final String username;
    private final String password;
    private final String instanceId;
    private final String iceserver;

    /**
     * All eight parameters are Strings in one fixed order that fromJson repeats. Swapping two of
     * them still compiles, so check the order when you change it.
     */
    public SipAccount(String displayname, String userinfo, String domain, String proxyServer,
                      String username, String password, String instanceId, String iceserver) {
        this.displayname = displayname;
        this.userinfo = userinfo;
        this.domain = domain;
        this.proxyServer = proxyServer;
        this.username = username;
        this.password = password;
        this.instanceId = instanceId;
        this.iceserver = iceserver;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getUserinfo() {
        return userinfo;
    }

    public String getDomain() {
        return domain;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIceserver() {
        return iceserver;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out. fromJson then reads the absent
            // key back as null, so null fields survive the round trip.
            json.put("displayname", displayname);
            json.put("userinfo", userinfo);
            json.put("domain", domain);
            json.put("proxyServer", proxyServer);
            json.put("username", username);
            json.put("password", password);
            json.put("instanceId", instanceId);
            json.put("iceserver", iceserver);
        } catch (JSONException e) {
            // Every name here is a literal and every value a String, so the checked JSONException
            // is rethrown unchecked and toJson declares none.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static SipAccount fromJson(JSONObject json) {
        // optString with a null fallback gives null for any absent key rather than "".
        return new SipAccount(json.optString("displayname", null), json.optString("userinfo", null),
                json.optString("domain", null), json.optString("proxyServer", null),
                json.optString("username", null), json.optString("password", null),
                json.optString("instanceId", null), json.optString("iceserver", null));
    }
}
