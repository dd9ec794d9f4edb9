/*
 * Holds a device identifier record, made of two device strings, the mid value and a timestamp, and
 * converts it to and from JSON. parse is lenient: empty input or malformed JSON yields a record
 * with the defaults, mid "0" and timestamp 0. Each absent or null key leaves its field at the
 * default. toString serializes through toJson, and MidStore uses that form for persistence.
 */
package f.h.a.a.a.mid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MidInfo {
    String imei = null;
    String mac = null;
    String mid = "0";
    long timestamp = 0;

    /**
     * A JSONException is only logged, and the partly filled object is still returned, so toString
     * does not throw it.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            MidUtil.jsonPut(json, "", this.imei);
            MidUtil.jsonPut(json, "", this.mac);
            MidUtil.jsonPut(json, "mid", this.mid);
            json.put("", this.timestamp);
        } catch (JSONException e) {
            Log.w("MID", e);
        }
        return json;
    }

    public final String getMid() {
        return this.mid;
    }

    static MidInfo parse(String encoded) {
        MidInfo ret = new MidInfo();
        // If the input is null or empty, the default record is returned without any parsing.
        if (MidUtil.isNotEmpty(encoded)) {
            try {
                JSONObject json = new JSONObject(encoded);
                if (!json.isNull("")) {
                    ret.imei = json.getString("");
                }
                if (!json.isNull("")) {
                    ret.mac = json.getString("");
                }
                if (!json.isNull("mid")) {
                    ret.mid = json.getString("mid");
                }
                if (!json.isNull("")) {
                    ret.timestamp = json.getLong("");
                }
            } catch (JSONException e) {
                Log.w("MID", e);
            }
        }
        return ret;
    }

    @Override
    public final String toString() {
        return toJson().toString();
    }
}
