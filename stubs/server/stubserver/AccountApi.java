// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.Req.need;

/**
 * Account and session endpoints: login, sign-up, password, account settings, feedback, logs,
 * notifications, updates, contacts. Each handler checks what the app sends and answers from State.
 */
public class AccountApi {
    private final StubServer server;
    private final State state;

    AccountApi(StubServer server) {
        this.server = server;
        this.state = server.state();
    }

    void register(Router r) {
        r.post("/login/nonce", this::nonce);
        r.post("/login", this::login);
        r.post("/phone_logout", this::logout);
        r.get("/users/self/account", req -> Reply.json(req.user().accountJson()));
        r.post("/users/self", this::updateProfile);

        r.post("/signup/message_validcode", this::sendCode);
        r.post("/signup/check_identifier", this::checkCode);
        r.post("/signup/phone_signup", this::signup);
        r.post("/signup/find_password_phone", this::resetPassword);

        r.post("/account/bind_phone", this::bindPhone);
        r.post("/account/bind_mail", this::bindMail);
        r.post("/account/update_mail", this::updateMail);
        r.post("/account/update_password", this::updatePassword);
        r.post("/account/avatar", this::avatar);
        r.get("/avatars/{file}", this::file);

        r.get("/users/{userId}/feedback", this::feedbackHistory);
        r.post("/uswitch/conferences/feedback", this::feedback);
        r.post("/logs", this::uploadLog);
        r.get("/notifications", this::notifications);
        r.get("/update-android/version_{channel}.json", this::release);
        r.post("/user/socialshare", this::socialShare);

        r.post("/contacts/flags", this::contactFlags);
        r.post("/contacts/{name}", this::contact);
        r.post("/users/search", this::searchUsers);
        r.get("/enterprise_contact", this::enterpriseContact);
    }

    // ---- login

    /** {account} -> {nonce, userId}; the client then sends hash(hash(userId + password) + nonce). */
    private Reply nonce(Req req) throws Exception {
        String name = need(req.json(), "account");
        Account a = state.byLogin(name);
        if (a == null) throw ApiError.code(ApiError.NOT_FOUND, "帐号不存在");
        String nonce = Crypto.randomHex(16);
        a.nonces.add(nonce);
        return Reply.json(new JSONObject().put("nonce", nonce).put("userId", a.userId));
    }

    /**
     * AuthRequest: device fields plus either {userId, login_key, login_nonce[, mp]} (a password
     * credential, replayed as is by auto-login) or {userId, appid, token}.
     */
    private Reply login(Req req) throws Exception {
        JSONObject b = req.json();
        need(b, "device_type");
        Account a = state.byUserId(need(b, "userId"));
        if (a == null) throw ApiError.code(ApiError.NOT_FOUND, "帐号不存在");
        if (b.has("login_key")) {
            String nonce = need(b, "login_nonce");
            String key = need(b, "login_key");
            if (!a.nonces.contains(nonce) || !key.equals(Crypto.hash(a.passwordHash + nonce))) {
                throw ApiError.code(ApiError.PASSWORD_WRONG, "用户名或密码错误");
            }
            if (!b.optString("mp").isEmpty()) a.mp = b.optString("mp");
        } else if (b.has("token")) {
            String appid = need(b, "appid");
            if (!need(b, "token").equals(a.appTokens.get(appid))) {
                throw ApiError.code(ApiError.PASSWORD_WRONG, "用户名或密码错误");
            }
        } else {
            throw ApiError.missing("login_key");
        }
        a.deviceId = b.optString("device_id");
        String sid = state.newSession(a, a.deviceId);
        JSONObject hosts = new JSONObject()
                .put("sipdomain", "127.0.0.1")
                .put("proxyserver", "sip:127.0.0.1:5060;transport=TCP;lr")
                .put("iceserver", "127.0.0.1")
                .put("wsserver", ConfControlApi.of(server).wsUrl());
        JSONObject reply = new JSONObject()
                .put("result", a.userJson())
                .put("account", a.accountJson())
                .put("hosts", hosts);
        return Reply.json(reply).header("Set-Cookie", State.SESSION_COOKIE + "=" + sid + "; Path=/; HttpOnly");
    }

    private Reply logout(Req req) {
        req.user();
        state.endSession(req.cookie(State.SESSION_COOKIE));
        return Reply.ok();
    }

    /** ProfileBody: only the fields sent are changed. */
    private Reply updateProfile(Req req) {
        Account a = req.user();
        JSONObject b = req.json();
        if (b.has("nickname")) a.nickname = need(b, "nickname");
        if (b.has("avatar")) a.avatar = b.optString("avatar");
        if (b.has("company")) a.company = b.optString("company");
        if (b.has("department")) a.department = b.optString("department");
        if (b.has("desc")) a.desc = b.optString("desc");
        return Reply.json(a.userJson());
    }

    // ---- codes, sign-up, password reset

    /** {phone, type, resend, deviceid} -> {identifier}; the code goes to the phone (here: the server's log). */
    private Reply sendCode(Req req) throws Exception {
        JSONObject b = req.json();
        String phone = need(b, "phone");
        if (!phone.matches("\\+?[0-9]{5,20}")) throw ApiError.code(ApiError.BAD_PARAMS, "手机号格式不正确");
        int type = b.optInt("type", -1);
        Account owner = state.byMobile(phone);
        if (type == 0 && owner != null) throw ApiError.code(ApiError.TAKEN, "该手机号已注册");
        if (type == 1 && owner == null) throw ApiError.code(ApiError.NOT_FOUND, "帐号不存在");
        if (type == 2 && owner != null) throw ApiError.code(ApiError.TAKEN, "该手机号已绑定其他帐号");
        if (type < 0 || type > 2) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: type");
        State.SmsCode c = state.issueCode(phone, type);
        return Reply.json(new JSONObject().put("identifier", c.identifier));
    }

    /** {rand_code, identifier} -> {userId}: a new id for a sign-up, the account's id for a reset. */
    private Reply checkCode(Req req) throws Exception {
        JSONObject b = req.json();
        String code = need(b, "rand_code");
        State.SmsCode c = state.code(need(b, "identifier"));
        if (c == null) throw ApiError.code(ApiError.CODE_EXPIRED, "验证码已失效，请重新获取");
        if (!c.code.equals(code)) throw ApiError.code(ApiError.CODE_WRONG, "验证码错误");
        String userId;
        if (c.type == 0) {
            userId = state.newUserId();
            state.pendingSignups.put(userId, c.phone);
            state.useCode(c);
        } else {
            Account a = state.byMobile(c.phone);
            userId = a == null ? "" : a.userId;
        }
        return Reply.json(new JSONObject().put("userId", userId));
    }

    /** {userId (from check_identifier), nickname, password = hash(userId + password)}. */
    private Reply signup(Req req) throws Exception {
        JSONObject b = req.json();
        String userId = need(b, "userId");
        String nickname = need(b, "nickname");
        String hash = need(b, "password");
        String phone = state.pendingSignups.get(userId);
        if (phone == null) throw ApiError.code(ApiError.CODE_EXPIRED, "验证码已失效，请重新获取");
        if (state.byMobile(phone) != null) throw ApiError.code(ApiError.TAKEN, "该手机号已注册");
        state.pendingSignups.remove(userId);
        state.createAccount(userId, phone, nickname, hash);
        return Reply.json(new JSONObject().put("userId", userId));
    }

    /** {userId, password = hash(userId + new password), code, mp = hash(new password)}. */
    private Reply resetPassword(Req req) {
        JSONObject b = req.json();
        Account a = state.byUserId(need(b, "userId"));
        String hash = need(b, "password");
        String code = need(b, "code");
        if (a == null) throw ApiError.code(ApiError.NOT_FOUND, "帐号不存在");
        State.SmsCode c = state.codeFor(a.mobile, 1, code);
        if (c == null) throw ApiError.code(ApiError.CODE_WRONG, "验证码错误或已失效");
        state.useCode(c);
        a.passwordHash = hash;
        a.mp = b.optString("mp", a.mp);
        state.endSessions(a.userId);
        return Reply.ok();
    }

    // ---- account settings

    /** {rand_code, identifier, mobile}: binds the phone that the code was sent to. */
    private Reply bindPhone(Req req) {
        Account a = req.user();
        JSONObject b = req.json();
        String code = need(b, "rand_code");
        String mobile = need(b, "mobile");
        State.SmsCode c = state.code(need(b, "identifier"));
        if (c == null || c.type != 2 || !c.phone.equals(mobile)) throw ApiError.code(ApiError.CODE_EXPIRED, "验证码已失效，请重新获取");
        if (!c.code.equals(code)) throw ApiError.code(ApiError.CODE_WRONG, "验证码错误");
        Account owner = state.byMobile(mobile);
        if (owner != null && owner != a) throw ApiError.code(ApiError.TAKEN, "该手机号已绑定其他帐号");
        state.useCode(c);
        a.mobile = mobile;
        return Reply.ok();
    }

    /** {user_mail, userId}: sends a code to the mail (here: the server's log). */
    private Reply bindMail(Req req) {
        Account a = req.user();
        JSONObject b = req.json();
        String mail = need(b, "user_mail");
        if (!need(b, "userId").equals(a.userId)) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: userId");
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.code(ApiError.BAD_PARAMS, "邮箱格式不正确");
        Account owner = state.byEmail(mail);
        if (owner != null && owner != a) throw ApiError.code(ApiError.TAKEN, "该邮箱已绑定其他帐号");
        String code = Crypto.randomDigits(6);
        state.mailCodes.put(a.userId, new String[]{mail, code});
        state.log("mail to " + mail + ": code " + code);
        return Reply.ok();
    }

    /** {user_mail, rand_code}: the code that bind_mail sent to that mail. */
    private Reply updateMail(Req req) {
        Account a = req.user();
        JSONObject b = req.json();
        String mail = need(b, "user_mail");
        String code = need(b, "rand_code");
        String[] sent = state.mailCodes.get(a.userId);
        if (sent == null || !sent[0].equalsIgnoreCase(mail)) throw ApiError.code(ApiError.CODE_EXPIRED, "验证码已失效，请重新获取");
        if (!sent[1].equals(code)) throw ApiError.code(ApiError.CODE_WRONG, "验证码错误");
        state.mailCodes.remove(a.userId);
        a.email = mail;
        return Reply.ok();
    }

    /** {userId, password = hash(userId + old), newPassword = hash(userId + new), mp = hash(new)}. */
    private Reply updatePassword(Req req) {
        Account a = req.user();
        JSONObject b = req.json();
        String userId = need(b, "userId");
        String old = need(b, "password");
        String neu = need(b, "newPassword");
        if (!userId.equals(a.userId)) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: userId");
        if (!old.equals(a.passwordHash)) throw ApiError.code(ApiError.OLD_PASSWORD_WRONG, "原密码错误");
        a.passwordHash = neu;
        a.mp = b.optString("mp", a.mp);
        return Reply.ok();
    }

    /** Multipart part "avatar" -> {avatar: its full URL} (the readers of UserInfo.getAvatar load it as it is). */
    private Reply avatar(Req req) throws Exception {
        Account a = req.user();
        Multipart.Part p = req.part("avatar");
        if (p.data.length == 0) throw ApiError.code(ApiError.BAD_PARAMS, "文件为空");
        String name = a.userId + "_" + System.currentTimeMillis() + extension(p.filename);
        state.files.put("/avatars/" + name, new State.Stored(name, p.contentType, a.userId, p.data));
        a.avatar = server.baseUrl() + "/avatars/" + name;
        return Reply.json(new JSONObject().put("avatar", a.avatar));
    }

    private Reply file(Req req) {
        State.Stored f = state.files.get(req.path);
        if (f == null) throw ApiError.status(404, "not found");
        String type = f.contentType == null || f.contentType.startsWith("multipart/")
                ? java.net.URLConnection.guessContentTypeFromName(f.name) : f.contentType;
        return new Reply(200, type == null ? "application/octet-stream" : type, f.data);
    }

    private static String extension(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        return dot < 0 ? "" : filename.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
    }

    // ---- feedback, logs, notifications, updates, shares

    /** {userId, content, star, type}. */
    private Reply feedback(Req req) throws Exception {
        Account a = req.user();
        JSONObject b = req.json();
        need(b, "userId");
        String content = need(b, "content");
        state.feedback.add(new JSONObject().put("userId", a.userId).put("rate_content", content)
                .put("star", b.optInt("star")).put("type", b.optInt("type"))
                .put("rate_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("answer", ""));
        return Reply.ok();
    }

    /** The user's own feedback, newest first: [{rate_content, rate_time, answer}] (RateReply). */
    private Reply feedbackHistory(Req req) {
        Account a = req.user();
        if (!a.userId.equals(req.param("userId"))) throw ApiError.code(ApiError.NOT_FOUND, "帐号不存在");
        JSONArray out = new JSONArray();
        for (int i = state.feedback.size() - 1; i >= 0; i--) {
            JSONObject f = state.feedback.get(i);
            if (a.userId.equals(f.optString("userId"))) out.put(f);
        }
        return Reply.json(out);
    }

    /** Multipart part "file" (LogUploadTask); kept in memory. */
    private Reply uploadLog(Req req) throws Exception {
        Account a = req.userOrNull();
        Multipart.Part p = req.part("file");
        String name = p.filename == null ? "log" : p.filename;
        state.logs.add(new State.Stored(name, p.contentType, a == null ? null : a.userId, p.data));
        state.log("log uploaded: " + name + " (" + p.data.length + " bytes)");
        return Reply.json(new JSONObject().put("name", name).put("size", p.data.length));
    }

    /** ?msgid=last id the client holds -> the newer messages (HelperMessage). */
    private Reply notifications(Req req) {
        req.user();
        long since;
        try {
            since = Long.parseLong(req.needQuery("msgid"));
        } catch (NumberFormatException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: msgid");
        }
        JSONArray out = new JSONArray();
        for (JSONObject n : state.notifications) {
            if (Long.parseLong(n.optString("id")) > since) out.put(n);
        }
        return Reply.json(out);
    }

    /** The release published for the channel ({name, url, versionCode, info}); 404 while none is. */
    private Reply release(Req req) {
        JSONObject r = state.releases.get(req.param("channel"));
        if (r == null) throw ApiError.status(404, "no release for this channel");
        return Reply.json(r);
    }

    /** {extra, from, state, to}. */
    private Reply socialShare(Req req) throws Exception {
        Account a = req.user();
        JSONObject b = req.json();
        if (!b.has("to") || !b.has("state")) throw ApiError.missing("to");
        state.socialShares.add(new JSONObject(b.toString()).put("userId", a.userId));
        return Reply.ok();
    }

    // ---- contacts

    /** POST /contacts/{phone or userId} -> RegisteredUser fields, or errorcode 404. */
    private Reply contact(Req req) {
        req.user();
        String name = req.param("name");
        Account a = state.byMobile(name);
        if (a == null) a = state.byUserId(name);
        if (a == null) throw ApiError.code(ApiError.NOT_FOUND, "用户不存在");
        return Reply.json(a.contactJson());
    }

    /**
     * text/plain: the JSON array of phones, encrypted with the first 16 chars of hash(password) that the
     * last password login sent as mp -> the registered users among them.
     */
    private Reply contactFlags(Req req) {
        Account a = req.user();
        if (a.mp == null || a.mp.length() < 16) throw ApiError.code(ApiError.BAD_PARAMS, "请使用密码重新登录");
        JSONArray phones;
        try {
            phones = new JSONArray(Crypto.decrypt(a.mp.substring(0, 16), req.text()));
        } catch (Exception e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "请求数据无法解密");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < phones.length(); i++) {
            Account u = state.byMobile(phones.optString(i));
            if (u != null) out.put(u.contactJson());
        }
        return Reply.json(out);
    }

    /** JSON array of phones -> [{phone, userId, avatar, signup}] (PhoneVerifyCallback). */
    private Reply searchUsers(Req req) throws Exception {
        req.user();
        JSONArray keys = req.jsonArray();
        JSONArray out = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            String phone = keys.optString(i);
            Account u = state.byMobile(phone);
            out.put(new JSONObject().put("phone", phone).put("signup", u != null)
                    .put("userId", u == null ? "" : u.userId).put("avatar", u == null ? "" : u.avatar)
                    .put("nickname", u == null ? "" : u.nickname));
        }
        return Reply.json(out);
    }

    /**
     * ?version=v&userId=u -> {code:1, version, content:[departments]} when the address book of u's
     * enterprise differs from version v, else {code:0, version} (EnterpriseContactLoader keeps its cache).
     */
    private Reply enterpriseContact(Req req) throws Exception {
        Account self = req.user();
        Account a = state.byUserId(req.needQuery("userId"));
        if (a == null) throw ApiError.code(ApiError.NOT_FOUND, "帐号不存在");
        Organization org = a.organization;
        if (org == null || org != self.organization) throw ApiError.code(ApiError.NOT_FOUND, "未加入企业");
        int version;
        try {
            version = Integer.parseInt(req.needQuery("version"));
        } catch (NumberFormatException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: version");
        }
        if (version == org.version) return Reply.json(new JSONObject().put("code", 0).put("version", org.version));
        JSONArray content = new JSONArray();
        for (Organization.Department d : org.departments) {
            JSONArray members = new JSONArray();
            for (Organization.Member m : d.members) {
                Account u = state.byMobile(m.mobile);
                members.put(new JSONObject().put("id", m.id).put("name", m.name).put("mobile", m.mobile)
                        .put("job", m.job).put("mail", m.mail).put("sex", m.sex)
                        .put("avatar", u == null ? "" : u.avatar).put("flag", u == null ? 0 : 1));
            }
            content.put(new JSONObject().put("id", d.id).put("name", d.name).put("members", members));
        }
        return Reply.json(new JSONObject().put("code", 1).put("version", org.version).put("content", content));
    }
}
