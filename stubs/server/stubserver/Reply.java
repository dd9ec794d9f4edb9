// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** One HTTP reply: status, content type, body and extra headers. */
public class Reply {
    /** ApiCallback only accepts a body whose Content-Type contains application/json. */
    public static final String JSON = "application/json;charset=utf-8";

    final int status;
    final String contentType;
    final byte[] body;
    final List<String[]> headers = new ArrayList<>();

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** 200 with a JSONObject or JSONArray (or any value whose toString is JSON). */
    public static Reply json(Object value) {
        return new Reply(200, JSON, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 200 with an empty object: the call worked and has nothing to say. */
    public static Reply ok() {
        return json(new JSONObject());
    }

    static Reply error(ApiError e) {
        JSONObject o = new JSONObject();
        try {
            o.put("errorcode", e.errorcode);
            o.put("message", e.getMessage());
        } catch (JSONException ignored) {
        }
        return new Reply(e.httpStatus, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A versioned GET (ApiClient.getWithVersion sends X-Ver-None-Match): {code:304, version} when the
     * client already has this version, else {version, data}.
     */
    public static Reply versioned(Req req, int version, Object data) {
        JSONObject o = new JSONObject();
        try {
            String seen = req.header("X-Ver-None-Match");
            if (seen != null && seen.trim().equals(String.valueOf(version))) {
                o.put("code", 304);
            } else {
                o.put("data", data);
            }
            o.put("version", version);
        } catch (JSONException ignored) {
        }
        return json(o);
    }

    public Reply header(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }
}
