// Stand-in for the app's push-registration server (the real one cannot be had), written only from the
// app's own calls (com.fenlanix.push_library.HttpUtil).
package stubserver;

import org.json.JSONObject;

/**
 * POST /push/register {android:{appid, alias, devid, token, voip, notification, osver, swver, vendor,
 * channel_id, channel_name}} and DELETE /push/register/device/{devid}. HttpUtil only looks at the status
 * (200 is success).
 */
public class PushApi {
    private final State state;

    PushApi(State state) {
        this.state = state;
    }

    void register(Router r) {
        r.post("/push/register", req -> {
            JSONObject android = req.json().optJSONObject("android");
            if (android == null) throw ApiError.missing("android");
            String devid = Req.need(android, "devid");
            Req.need(android, "appid");
            state.pushRegistrations.put(devid, android);
            return Reply.ok();
        });
        r.delete("/push/register/device/{devid}", req -> {
            if (state.pushRegistrations.remove(req.param("devid")) == null) throw ApiError.status(404, "not registered");
            return Reply.ok();
        });
    }
}
