// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One request as a handler sees it: path parameters, query, headers, body and the session's account. */
public class Req {
    public final String method;
    public final String path;
    private final Map<String, String> params;
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Headers headers;
    public final byte[] body;
    private final State state;

    Req(String method, String path, String rawQuery, Map<String, String> params, Headers headers, byte[] body, State state) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.headers = headers;
        this.body = body;
        this.state = state;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(k), decode(v));
            }
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A {name} part of the route's path. */
    public String param(String name) {
        return params.get(name);
    }

    /** A query value, or null. */
    public String query(String name) {
        return query.get(name);
    }

    public String needQuery(String name) {
        String v = query.get(name);
        if (v == null || v.isEmpty()) throw ApiError.missing(name);
        return v;
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public JSONObject json() {
        try {
            return new JSONObject(text());
        } catch (JSONException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "请求数据格式不正确");
        }
    }

    public JSONArray jsonArray() {
        try {
            return new JSONArray(text());
        } catch (JSONException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "请求数据格式不正确");
        }
    }

    /** A non-empty string field of a JSON body, else the missing-parameter error. */
    public static String need(JSONObject o, String key) {
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL || v.toString().isEmpty()) throw ApiError.missing(key);
        return v.toString();
    }

    public String cookie(String name) {
        List<String> all = headers.get("Cookie");
        if (all == null) return null;
        for (String line : all) {
            for (String c : line.split(";")) {
                String t = c.trim();
                if (t.startsWith(name + "=")) return t.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The session's account, or 401 (the client then treats the session as expired). */
    public Account user() {
        Account a = state.sessionUser(cookie(State.SESSION_COOKIE));
        if (a == null) throw ApiError.status(401, "未登录或登录已过期");
        return a;
    }

    /** The session's account, or null: for calls that also work without logging in. */
    public Account userOrNull() {
        return state.sessionUser(cookie(State.SESSION_COOKIE));
    }

    /** One part of a multipart/form-data body (ApiClient.upload), or the missing-parameter error. */
    public Multipart.Part part(String name) {
        Multipart.Part p = Multipart.parse(header("Content-Type"), body).get(name);
        if (p == null) throw ApiError.missing(name);
        return p;
    }
}
