// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** One account: the user the app shows (UserInfo) and the plan it holds (AccountInfo). */
public class Account {
    public final String userId;
    public String mobile = "";
    public String email = "";
    public String nickname = "";
    public String avatar = "";
    public String desc = "";
    public String company = "";
    public String department = "";
    /** hash(userId + password): what sign-up, password reset and password change send. */
    public String passwordHash;
    /** hash(password) ("mp"), sent by password logins and resets; its first 16 chars key /contacts/flags. */
    public String mp;
    public final String sipAccount;
    public final String sipPassword;
    public String deviceId = "";
    /** Nonces issued to this account by /login/nonce; a stored credential replays one at auto-login. */
    final Set<String> nonces = new HashSet<>();
    /** Tokens for the other credential type ({userId, appid, token}), by appid. */
    final Map<String, String> appTokens = new HashMap<>();

    /**
     * Plan: type >= 1 is paid; times in seconds (0 expire_time: none). Every account begins unpaid and with no
     * trial (temp_time 0); only StubServer.grant, called by a test or a try, gives one.
     */
    public int type = 0;
    public long tempTime;
    public long expireTime = 0;
    public int roomCapacity = 10;
    public int pstnDeposit = 0, pstnGift = 0, pstnExpense = 0;
    public int storageUsedKb = 0, storageCapacityKb = 1000000;
    public Organization organization;
    public boolean orgAdmin;

    Account(String userId, String sipAccount) {
        this.userId = userId;
        this.sipAccount = sipAccount;
        this.sipPassword = Crypto.randomHex(6);
    }

    /** The login reply's result, read by UserInfo.updateFromJson. */
    public JSONObject userJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("userId", userId);
            o.put("nickname", nickname);
            o.put("avatar", avatar);
            o.put("textavatar", nickname.isEmpty() ? "" : nickname.substring(0, 1));
            o.put("department", department);
            o.put("company", company);
            o.put("roomname", nickname + "的会议室");
            o.put("sipAndroid", sipAccount);
            o.put("sipPwd", sipPassword);
            o.put("mobile", mobile);
            o.put("email", email);
            o.put("desc", desc);
            o.put("android_device_id", deviceId);
            o.put("flags", 0);
            o.put("permissions", 0);
            o.put("switch", 0);
            o.put("nativeaec", true);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /** The login reply's account and GET /users/self/account, read by AccountInfo. */
    public JSONObject accountJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
            o.put("temp_time", tempTime);
            o.put("expire_time", expireTime);
            o.put("room", new JSONObject().put("capacity", roomCapacity));
            o.put("pstn", new JSONObject().put("status", 0).put("callerid", mobile)
                    .put("expense", pstnExpense).put("deposit", pstnDeposit).put("gift", pstnGift));
            o.put("storage", new JSONObject().put("store", storageUsedKb).put("capacity", storageCapacityKb));
            if (organization != null) {
                o.put("organization", new JSONObject().put("status", 1).put("name", organization.name)
                        .put("admin", orgAdmin).put("postpaid", false));
            }
        } catch (JSONException ignored) {
        }
        return o;
    }

    /** What /contacts/{name} and /contacts/flags tell about a registered user (RegisteredUser). */
    public JSONObject contactJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("nickname", nickname);
            o.put("mobile", mobile);
            o.put("userId", userId);
            o.put("avatar", avatar);
        } catch (JSONException ignored) {
        }
        return o;
    }
}
