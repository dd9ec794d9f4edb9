/*
 * A password credential whose stored password is a two-step hash of the raw one. It is serialized
 * to Base64 JSON of type 0x100, the form Credential.parse turns back into this class.
 */
package com.obvora.model;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.CryptoUtils;

public class PasswordCredential extends Credential{
    public PasswordCredential(String no, String uid, String password){
        super(no, uid, password);
    }

    public static PasswordCredential create(String agenda, String uid, String rawPassword){
        String password = hashPassword(agenda, uid, rawPassword);
        return new PasswordCredential(agenda, uid, password);
    }

    /**
     * Hashes uid followed by the password, then hashes that result followed by agenda; create also
     * stores agenda as the credential number.
     */
    protected static String hashPassword(String agenda, String uid, String password){
        String p1 = CryptoUtils.hash(uid + password);
        String p2 = CryptoUtils.hash(p1 + agenda);
        return p2;
    }

    @Override
    public String toBase64() {
        try {
            JSONObject credential = new JSONObject();
            credential.put("type", 0x100);

            JSONObject content = new JSONObject();
            content.put("no", this.number);
            content.put("ui", this.uid);
            content.put("pd", this.password);

            credential.put("content", content);
            // Encodes without line breaks, the form parse decodes; on a JSONException null is
            // returned.
            return Base64.encodeToString(credential.toString().getBytes(), Base64.NO_WRAP);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
}
