/*
 * Holds the server endpoints as static state shared by the whole process. Web page and
 * conference-control URLs are built by appending paths to baseUrl. The SIP domain, proxy, ICE and
 * websocket servers start from built-in defaults and are replaced when updateFromJson receives
 * server-supplied values.
 */
package app.config;

import android.content.Context;

import app.prefs.DomainStore;

import org.json.JSONObject;

public class ServerConfig {
    /**
     * Read once at class load from the system property, falling back to the built-in address;
     * updateFromJson leaves it unchanged.
     */
    public static String baseUrl = System.getProperty("pridarix.server", "https://www.confhost.example");

    // Defaults, replaced by updateFromJson
    private static String sipDomain = "confhost.example";
    private static String proxyServer = "sip:203.0.113.10:5090;transport=TCP;lr";
    private static String iceServer = "stun.confhost.example";
    private static String wsServer = "ws.confhost.example:8081";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getConfControlUrl() {
        return baseUrl + "/confcontrol";
    }

    public static String getServerUrl() {
        return baseUrl;
    }

    public static String getIceServer() {
        return iceServer;
    }

    public static String getProxyServer() {
        return proxyServer;
    }

    public static String getAgreementUrl() {
        return baseUrl + "/agreement";
    }

    public static String getWebUrl() {
        return baseUrl;
    }

    public static String getSipDomain() {
        return sipDomain;
    }

    public static String getWsUrl() {
        if (wsServer.startsWith("ws:") || wsServer.startsWith("wss:")) {
            return wsServer;
        }
        return "ws://" + wsServer;
    }

    public static String getPrivacyUrl() {
        return "https://www.confsite.example/pages/privacy/privacy.html";
    }

    /**
     * Each key missing from json keeps the current value; the full JSON text is then handed to
     * DomainStore.saveDomains.
     */
    public static void updateFromJson(Context context, JSONObject json) {
        sipDomain = json.optString("sipdomain", sipDomain);
        proxyServer = json.optString("proxyserver", proxyServer);
        iceServer = json.optString("iceserver", iceServer);
        wsServer = json.optString("wsserver", wsServer);
        DomainStore.saveDomains(context, json.toString());
    }
}
