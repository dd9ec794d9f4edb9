// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The server's in-memory state for accounts and sessions: accounts, sessions, verification codes,
 * feedback, uploaded logs and files, notifications, releases, and the server's own log. The router runs
 * every handler while holding this object's lock, so handlers see a consistent state.
 */
public class State {
    /** The session cookie; sent without Expires/Max-Age, so it lasts as long as the client keeps it. */
    public static final String SESSION_COOKIE = "NCSESSION";
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    public static class SmsCode {
        public final String phone, code, identifier;
        /** 0 sign-up, 1 password reset, 2 binding a phone (the callers of sendValidCode). */
        public final int type;
        final long expiresAt = System.currentTimeMillis() + CODE_LIFETIME_MS;

        SmsCode(String phone, int type, String code, String identifier) {
            this.phone = phone;
            this.type = type;
            this.code = code;
            this.identifier = identifier;
        }

        boolean expired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    static class Session {
        final String userId, deviceId;

        Session(String userId, String deviceId) {
            this.userId = userId;
            this.deviceId = deviceId;
        }
    }

    static class Stored {
        final String name, contentType, userId;
        final byte[] data;
        final long time = System.currentTimeMillis();

        Stored(String name, String contentType, String userId, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.userId = userId;
            this.data = data;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, SmsCode> codes = new LinkedHashMap<>();
    /** userId -> phone, from a checked sign-up code until /signup/phone_signup uses it. */
    final Map<String, String> pendingSignups = new HashMap<>();
    /** userId -> {mail, code}, from /account/bind_mail until /account/update_mail. */
    final Map<String, String[]> mailCodes = new HashMap<>();
    final List<JSONObject> feedback = new ArrayList<>();
    final List<JSONObject> notifications = new ArrayList<>();
    final List<JSONObject> socialShares = new ArrayList<>();
    /** Published app releases by channel ({name, url, versionCode, info}). */
    final Map<String, JSONObject> releases = new HashMap<>();
    final List<Stored> logs = new ArrayList<>();
    /** Files served back by path, e.g. avatars. */
    final Map<String, Stored> files = new HashMap<>();
    final Map<Integer, Organization> organizations = new HashMap<>();
    /** Push registrations by device id. */
    final Map<String, JSONObject> pushRegistrations = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private PrintStream echo;
    private long nextUserId = 10000001L;
    private long nextNotificationId = 1;

    public synchronized void echoTo(PrintStream out) {
        echo = out;
    }

    public synchronized void log(String line) {
        String stamped = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line;
        log.add(stamped);
        if (echo != null) echo.println(stamped);
    }

    /** The server's log so far (requests, SMS and mail sent, ...). */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    // ---- accounts

    public synchronized String newUserId() {
        String id;
        do {
            id = String.valueOf(nextUserId++);
        } while (accounts.containsKey(id) || pendingSignups.containsKey(id));
        return id;
    }

    /** A new account whose password hash is hash(userId + password), as the app's sign-up sends it. */
    public synchronized Account createAccount(String userId, String mobile, String nickname, String passwordHash) {
        Account a = new Account(userId, "8" + userId);
        a.mobile = mobile == null ? "" : mobile;
        a.nickname = nickname == null ? "" : nickname;
        a.passwordHash = passwordHash;
        accounts.put(userId, a);
        log("account created: " + userId + " " + a.mobile);
        return a;
    }

    public synchronized Account byUserId(String userId) {
        return userId == null ? null : accounts.get(userId);
    }

    public synchronized Account byMobile(String mobile) {
        if (mobile == null || mobile.isEmpty()) return null;
        for (Account a : accounts.values()) if (mobile.equals(a.mobile)) return a;
        return null;
    }

    public synchronized Account byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (Account a : accounts.values()) if (email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    /** What a user types as the account at login: phone, mail or user id. */
    public synchronized Account byLogin(String name) {
        Account a = byMobile(name);
        if (a == null) a = byEmail(name);
        if (a == null) a = byUserId(name);
        return a;
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** Lets a partner app log a user in with the {userId, appid, token} credential. */
    public synchronized String issueAppToken(String userId, String appid) {
        String token = Crypto.randomHex(16);
        accounts.get(userId).appTokens.put(appid, token);
        return token;
    }

    // ---- sessions

    synchronized String newSession(Account a, String deviceId) {
        String sid = Crypto.randomHex(16);
        sessions.put(sid, new Session(a.userId, deviceId));
        log("session opened for " + a.userId);
        return sid;
    }

    public synchronized Account sessionUser(String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        return s == null ? null : accounts.get(s.userId);
    }

    synchronized void endSession(String sid) {
        if (sid != null && sessions.remove(sid) != null) log("session closed");
    }

    /** Ends every session of a user, as when they expire; the app must log in again. */
    public synchronized void endSessions(String userId) {
        sessions.values().removeIf(s -> s.userId.equals(userId));
        log("sessions of " + userId + " ended");
    }

    public synchronized int sessionCount(String userId) {
        int n = 0;
        for (Session s : sessions.values()) if (s.userId.equals(userId)) n++;
        return n;
    }

    /** The push registration of a device as JSON text, or null. */
    public synchronized String pushRegistration(String devid) {
        JSONObject reg = pushRegistrations.get(devid);
        return reg == null ? null : reg.toString();
    }

    /** The text of the logs uploaded under a name that starts with the prefix. */
    public synchronized List<String> uploadedLogs(String prefix) {
        List<String> texts = new ArrayList<>();
        for (Stored s : logs) if (s.name.startsWith(prefix)) texts.add(new String(s.data, java.nio.charset.StandardCharsets.UTF_8));
        return texts;
    }

    /** Whether the user is logged in on that device (the device id its login sent). */
    public synchronized boolean hasSession(String userId, String deviceId) {
        for (Session s : sessions.values()) if (s.userId.equals(userId) && s.deviceId.equals(deviceId)) return true;
        return false;
    }

    // ---- verification codes

    synchronized SmsCode issueCode(String phone, int type) {
        SmsCode c = new SmsCode(phone, type, Crypto.randomDigits(6), Crypto.randomHex(16));
        codes.put(c.identifier, c);
        log("SMS to " + phone + ": code " + c.code);
        return c;
    }

    synchronized SmsCode code(String identifier) {
        SmsCode c = identifier == null ? null : codes.get(identifier);
        return c == null || c.expired() ? null : c;
    }

    synchronized SmsCode codeFor(String phone, int type, String code) {
        for (SmsCode c : codes.values()) {
            if (c.phone.equals(phone) && c.type == type && c.code.equals(code) && !c.expired()) return c;
        }
        return null;
    }

    synchronized void useCode(SmsCode c) {
        codes.remove(c.identifier);
    }

    /** The last SMS code sent to a phone, as a person would read it on the phone; null if none. */
    public synchronized String lastSmsCode(String phone) {
        List<SmsCode> all = new ArrayList<>(codes.values());
        Collections.reverse(all);
        for (SmsCode c : all) if (c.phone.equals(phone)) return c.code;
        return null;
    }

    /** The last mail code sent to an address; null if none. */
    public synchronized String lastMailCode(String mail) {
        for (String[] m : mailCodes.values()) if (m[0].equalsIgnoreCase(mail)) return m[1];
        return null;
    }

    // ---- notifications, releases

    public synchronized JSONObject addNotification(String title, String summary, String contentUrl) {
        JSONObject n = new JSONObject();
        try {
            n.put("id", String.valueOf(nextNotificationId++));
            n.put("title", title);
            n.put("summary", summary);
            n.put("coverUrl", "");
            n.put("contentUrl", contentUrl);
            n.put("timestamp", System.currentTimeMillis() / 1000);
        } catch (Exception ignored) {
        }
        notifications.add(n);
        return n;
    }

    /** Publishes a release for a channel; /update-android/version_{channel}.json then returns it. */
    public synchronized void publishRelease(String channel, int versionCode, String name, String info, String url) {
        try {
            releases.put(channel, new JSONObject().put("name", name).put("versionCode", versionCode)
                    .put("info", info).put("url", url));
        } catch (Exception ignored) {
        }
    }

    /**
     * The share results the app reported (/user/socialshare), oldest first, as JSON text (a test in
     * Robolectric's sandbox has its own org.json classes).
     */
    public synchronized String socialShares() {
        return new org.json.JSONArray(socialShares).toString();
    }
}
