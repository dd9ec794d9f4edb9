// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.Req.need;

/**
 * Conferences outside the live room: creating one (/uswitch/V2/conferences), joining by room or conference id
 * (/conferences/join), the detail with members and files (/v1/conferences/{c}), deleting and cancelling,
 * invitees and members, schedule answers (schedstate), SIP invitations (/inviterinfo, invitation_accept/V1,
 * invitation_reject) and the message history. The state is {@link Conferences}, shared with whatever serves
 * the live room's /confcontrol calls and the websocket.
 */
public class ConferencesApi {
    /** Creating a conference needs a paid plan or a running trial (ConveneConferenceActivity offers to recharge). */
    public static final int BALANCE = 40302;
    public static final int OVER_CAPACITY = 40303;
    public static final int PASSWORD_REQUIRED = 40310;
    public static final int PASSWORD_WRONG = 40311;
    public static final int NOT_ALLOWED = 40320;
    public static final int CONFERENCE_OVER = 40401;

    private final StubServer server;
    private final State state;
    private final Conferences conferences;

    ConferencesApi(StubServer server) {
        this.server = server;
        this.state = server.state();
        this.conferences = Conferences.of(server);
    }

    void register(Router r) {
        r.post("/uswitch/V2/conferences", this::create);
        r.get("/conferences/join", this::join);
        r.get("/v1/conferences/{c}", this::detail);
        r.delete("/conferences/{c}", this::delete);
        r.delete("/confcontrol/conferences/{c}/sched", this::cancel);
        r.post("/v1/conferences/{c}/schedstate/{s}", this::answer);
        r.get("/v1/conferences/{c}/invitees", this::invitees);
        r.post("/v1/conferences/{c}/members", this::addMembers);
        r.delete("/confcontrol/conferences/{c}/users/{userId}", this::removeMember);
        r.get("/inviterinfo", this::inviterInfo);
        r.post("/conferences/{c}/invitation_accept/V1", req -> invitationAnswer(req, "accepted"));
        r.post("/conferences/{c}/invitation_reject", req -> invitationAnswer(req, "rejected"));
        r.get("/confcontrol/conferences/{c}/messages", this::messages);
    }

    /** The conference named in the path, unless the user deleted it from their records. */
    private Conferences.Conference conference(Req req, Account a) {
        Conferences.Conference c = conferences.get(req.param("c"));
        if (c == null || c.hiddenFor.contains(a.userId)) throw ApiError.code(ApiError.NOT_FOUND, "会议不存在");
        return c;
    }

    private static void needOwner(Conferences.Conference c, Account a) {
        if (c.owner != a) throw ApiError.code(NOT_ALLOWED, "只有会议发起人可以这样做");
    }

    // ---- creating

    /**
     * {subject, type, autorecord[, members, sharings, schedtime, sched, duration, notice, name, agenda]} ->
     * {confdoc: {data: conference}, data: conference}. members: DialinRequest/InviteList items ({userId} or
     * {nickname, phone}, with dialin); sharings: SourcedJsonObject items ({id, from}).
     */
    private Reply create(Req req) throws Exception {
        Account a = req.user();
        JSONObject b = req.json();
        String subject = need(b, "subject");
        String type = need(b, "type");
        long now = Conferences.now();
        boolean paid = a.type >= 1 && (a.expireTime == 0 || a.expireTime > now);
        if (!paid && a.tempTime <= now) throw ApiError.code(BALANCE, "您的试用期已结束，余额不足，请充值后再召开会议");
        if (type.equals("schedule") && b.optLong("schedtime") <= now) {
            throw ApiError.code(ApiError.BAD_PARAMS, "预约时间不能早于当前时间");
        }
        JSONArray members = b.optJSONArray("members");
        int others = 0;
        for (int i = 0; members != null && i < members.length(); i++) {
            if (!a.userId.equals(members.getJSONObject(i).optString("userId"))) others++;
        }
        if (others + 1 > a.roomCapacity) {
            throw ApiError.code(OVER_CAPACITY, "参会人数超出会议室容量(" + a.roomCapacity + "人)");
        }
        JSONArray sharings = b.optJSONArray("sharings");
        List<DocumentsApi.Document> files = new ArrayList<>();
        List<String> links = new ArrayList<>();
        for (int i = 0; sharings != null && i < sharings.length(); i++) {
            JSONObject s = sharings.getJSONObject(i);
            links.add(need(s, "id"));
            files.add(document(a, links.get(i), s.optInt("from")));
        }
        Conferences.Conference c = conferences.create(a, subject, type);
        if (!b.optString("name").isEmpty()) c.name = b.optString("name");
        c.notice = b.optString("notice");
        if (b.optBoolean("autorecord")) c.status |= 1;
        if (c.isScheduled()) {
            c.schedTime = b.optLong("schedtime");
            c.duration = b.optLong("duration", b.optLong("sched"));
            c.openTime = c.schedTime;
        }
        JSONArray agenda = b.optJSONArray("agenda");
        if (agenda != null) c.agenda = agenda;
        List<Conferences.Member> invited = new ArrayList<>();
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            String userId = m.optString("userId");
            String phone = m.optString("phone");
            if (userId.isEmpty() && phone.isEmpty()) throw ApiError.missing("members[" + i + "].userId");
            if (userId.equals(a.userId)) {
                c.member(a.userId).dialin = m.optBoolean("dialin");
                continue;
            }
            invited.add(conferences.invite(c, userId, m.optString("nickname"), phone, m.optBoolean("dialin")));
        }
        for (int i = 0; i < files.size(); i++) conferences.share(c, a, files.get(i), links.get(i));
        // An instant conference calls the invitees that have an account at once (their phones ring).
        if (!c.isScheduled()) {
            for (Conferences.Member m : invited) {
                if (m.dialin && m.isUser()) conferences.ring(c, a, state.byUserId(m.userId));
            }
        }
        JSONObject conf = c.json();
        return Reply.json(new JSONObject().put("confdoc", new JSONObject().put("data", conf)).put("data", conf));
    }

    /**
     * The document one file of a new conference names, or null for a bare link: from 1 names a file of the user's
     * net disk by its file name (SharingFileWanted.getDisplayName), from 2 gives a file's link ("fileUrl", as an
     * earlier conference's files hold it), which may be a net-disk document's.
     */
    private DocumentsApi.Document document(Account a, String id, int from) {
        if (from == 1) {
            for (DocumentsApi.Document d : DocumentsApi.of(server).documentsOf(a.userId)) if (d.name.equals(id)) return d;
            throw ApiError.code(ApiError.NOT_FOUND, "文件不存在: " + id);
        }
        if (from != 2) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: sharings.from");
        String prefix = server.baseUrl() + "/documents/";
        int end = id.startsWith(prefix) ? id.indexOf('/', prefix.length()) : -1;
        return end > 0 ? DocumentsApi.of(server).document(id.substring(prefix.length(), end)) : null;
    }

    // ---- joining

    /**
     * ?conf=room or conference id[&pwd=]: {id: the room, name, admin: the user owns the room, confid: the
     * conference open in it, or ""}. A conference id lets in its owner and invitees, others with its password;
     * a room id with a password asks for its open conference (a room's knock-in).
     */
    private Reply join(Req req) throws Exception {
        Account a = req.user();
        String key = req.needQuery("conf");
        String pwd = req.query("pwd");
        Conferences.Conference c = conferences.get(key);
        String roomId;
        if (c != null) {
            if (c.isOver()) throw ApiError.code(CONFERENCE_OVER, "会议已结束");
            if (!c.involves(a)) checkPassword(c, pwd);
            roomId = c.roomId;
        } else {
            Account owner = null;
            for (Account x : state.accounts()) if (Conferences.ownRoomId(x).equals(key)) owner = x;
            if (owner == null) throw ApiError.code(ApiError.NOT_FOUND, "会议室不存在，请检查会议室编号");
            roomId = key;
            c = conferences.liveIn(roomId);
            if (pwd != null) {
                if (c == null) throw ApiError.code(ApiError.NOT_FOUND, "该会议室当前没有进行中的会议");
                if (!c.involves(a)) checkPassword(c, pwd);
            }
        }
        Account roomOwner = null;
        for (Account x : state.accounts()) if (Conferences.ownRoomId(x).equals(roomId)) roomOwner = x;
        return Reply.json(new JSONObject().put("id", roomId).put("name", roomId)
                .put("admin", roomOwner == a).put("confid", c == null ? "" : c.id));
    }

    private static void checkPassword(Conferences.Conference c, String pwd) {
        if (pwd == null || pwd.isEmpty()) throw ApiError.code(PASSWORD_REQUIRED, "该会议需要密码");
        if (!pwd.equals(c.password)) throw ApiError.code(PASSWORD_WRONG, "会议密码错误");
    }

    // ---- the detail

    /**
     * {data: conference, confdoc: conference, members, sharings, ownerInfo, invited, joined, enrolled,
     * appraise, sched_state}: read by ConferenceDetailActivity2 (confdoc, members, sharings, ownerInfo) and the
     * room helper's cache.ConferenceInfo (data and the viewer's fields). An invitee who opens it has read it.
     */
    private Reply detail(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        Conferences.Member me = c.member(a.userId);
        if (me != null && a != c.owner && me.schedState == Conferences.UNREAD) me.schedState = Conferences.READ;
        JSONArray members = new JSONArray();
        for (Conferences.Member m : c.members.values()) members.put(conferences.memberJson(c, m));
        JSONObject conf = c.json();
        return Reply.json(new JSONObject()
                .put("data", conf)
                .put("confdoc", conf)
                .put("members", members)
                .put("sharings", new JSONArray(c.sharings))
                .put("ownerInfo", new JSONObject().put("userId", c.owner.userId).put("nickname", c.owner.nickname)
                        .put("avatar", c.owner.avatar).put("mobile", c.owner.mobile))
                .put("invited", me != null && a != c.owner)
                .put("joined", me != null && me.joined)
                .put("enrolled", false)
                .put("appraise", 0)
                .put("sched_state", me == null ? 4 : me.schedState));
    }

    /** Deletes an ended or cancelled conference from the user's own records. */
    private Reply delete(Req req) {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        if (!c.isOver()) throw ApiError.code(NOT_ALLOWED, "会议尚未结束，不能删除");
        c.hiddenFor.add(a.userId);
        return Reply.ok();
    }

    /** The owner cancels a scheduled conference that has not started. */
    private Reply cancel(Req req) {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        needOwner(c, a);
        if (!c.isScheduled() || c.state != Conferences.OPEN) throw ApiError.code(NOT_ALLOWED, "会议已开始或已结束，不能取消");
        c.state = Conferences.CANCELLED;
        c.endTime = Conferences.now();
        c.updateTime = c.endTime;
        return Reply.ok();
    }

    /** An invitee answers a scheduled conference: 2 will attend, 3 will not (?reason=). */
    private Reply answer(Req req) {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        int s;
        try {
            s = Integer.parseInt(req.param("s"));
        } catch (NumberFormatException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: schedstate");
        }
        if (s != Conferences.ACCEPTED && s != Conferences.REJECTED) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: schedstate");
        Conferences.Member me = c.member(a.userId);
        if (me == null || a == c.owner) throw ApiError.code(NOT_ALLOWED, "您不在该会议的受邀名单中");
        if (c.state != Conferences.OPEN) throw ApiError.code(NOT_ALLOWED, "会议已开始或已结束");
        me.schedState = s;
        me.rejectReason = s == Conferences.REJECTED && req.query("reason") != null ? req.query("reason") : "";
        me.updateTime = Conferences.now();
        return Reply.ok();
    }

    // ---- members

    /** {data: [invitee]} (Guest); ?joined=false: those not in the conference, or of an ended one those who did not take part. */
    private Reply invitees(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        boolean absentOnly = "false".equals(req.query("joined"));
        JSONArray out = new JSONArray();
        for (Conferences.Member m : c.members.values()) {
            if (m.userId.equals(c.owner.userId) || (absentOnly && RoomsApi.present(c, m))) continue;
            out.put(conferences.memberJson(c, m));
        }
        return Reply.json(new JSONObject().put("data", out));
    }

    /** [{userId} | {nickname, phone}] from the owner: invites them, or invites again those already invited. */
    private Reply addMembers(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        needOwner(c, a);
        if (c.isOver()) throw ApiError.code(CONFERENCE_OVER, "会议已结束");
        JSONArray list = req.jsonArray();
        if (list.length() == 0) throw ApiError.missing("members");
        int adding = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            String key = m.optString("userId").isEmpty() ? "phone:" + m.optString("phone") : m.optString("userId");
            Account byPhone = m.optString("userId").isEmpty() ? state.byMobile(m.optString("phone")) : null;
            if (!c.members.containsKey(key) && (byPhone == null || !c.members.containsKey(byPhone.userId))) adding++;
        }
        if (c.members.size() + adding > c.capacity) {
            throw ApiError.code(OVER_CAPACITY, "参会人数超出会议容量(" + c.capacity + "人)");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            if (m.optString("userId").isEmpty() && m.optString("phone").isEmpty()) throw ApiError.missing("userId");
            Conferences.Member member = conferences.invite(c, m.optString("userId"), m.optString("nickname"),
                    m.optString("phone"), m.optBoolean("dialin"));
            out.put(conferences.memberJson(c, member));
        }
        return Reply.json(new JSONObject().put("data", out));
    }

    /** The owner takes an invitee off the conference. */
    private Reply removeMember(Req req) {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        needOwner(c, a);
        Conferences.Member m = c.member(req.param("userId"));
        if (m == null) throw ApiError.code(ApiError.NOT_FOUND, "该成员不在会议中");
        if (m.userId.equals(c.owner.userId)) throw ApiError.code(NOT_ALLOWED, "不能移除会议发起人");
        conferences.remove(c, m);
        return Reply.ok();
    }

    // ---- SIP invitations

    /** ?inviter=the caller id the SIP engine showed -> {inviter_id, inviter_name, inviter_avatar, confid, subject}. */
    private Reply inviterInfo(Req req) throws Exception {
        Account a = req.user();
        Conferences.Invitation i = conferences.ringing(a, req.needQuery("inviter"));
        if (i == null) throw ApiError.code(ApiError.NOT_FOUND, "邀请已失效");
        return Reply.json(new JSONObject()
                .put("inviter_id", i.inviter.userId)
                .put("inviter_name", i.inviter.nickname)
                .put("inviter_avatar", i.inviter.avatar)
                .put("confid", i.conference.id)
                .put("subject", i.conference.subject));
    }

    /** {invitee_id, inviter_id}: the invitee answers the invitation ringing from that inviter. */
    private Reply invitationAnswer(Req req, String answer) {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        JSONObject b = req.json();
        if (!need(b, "invitee_id").equals(a.userId)) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: invitee_id");
        Account inviter = state.byUserId(need(b, "inviter_id"));
        Conferences.Invitation i = inviter == null ? null : conferences.invitation(c, a, inviter);
        if (i == null) throw ApiError.code(ApiError.NOT_FOUND, "邀请不存在");
        if (c.isOver()) throw ApiError.code(CONFERENCE_OVER, "会议已结束");
        if (!"ringing".equals(i.state)) throw ApiError.code(NOT_ALLOWED, "邀请已处理");
        i.state = answer;
        Conferences.Member me = c.member(a.userId);
        if (me != null) {
            me.schedState = "accepted".equals(answer) ? Conferences.ACCEPTED : Conferences.REJECTED;
            me.updateTime = Conferences.now();
        }
        return Reply.ok();
    }

    // ---- messages

    /** The chat history, oldest first: ?since=seconds (newer only), &limit=the last n. Owner and invitees only. */
    private Reply messages(Req req) {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        if (!c.involves(a)) throw ApiError.code(NOT_ALLOWED, "您不是该会议的成员");
        long since = parse(req.query("since"));
        int limit = (int) parse(req.query("limit"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : c.messages) if (m.optLong("timestamp") > since) out.add(m);
        if (limit > 0 && out.size() > limit) out = out.subList(out.size() - limit, out.size());
        return Reply.json(new JSONArray(out));
    }

    private static long parse(String v) {
        try {
            return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: " + v);
        }
    }
}
