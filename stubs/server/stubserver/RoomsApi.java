// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.Req.need;

/**
 * Meeting rooms and the events held in them. A room (/v1/confrooms/...): the list of a user's own and followed
 * rooms (MeetingRoom), a room's page (com.pridarix.model.ConferenceDetail: its open or next event, the counts),
 * editing it and its logo, its events past and coming (ConferenceSummary, WeekdaySummary), scheduling one, its
 * followers (FollowerInfo), its blacklist (ContactEntity) and its playbacks (OpusEntity). Each account owns one
 * room, made on first use under the login reply's "roomname"; the demo account also follows its organization's
 * room. Knocking at a room is the live room's (ConfControlApi).
 *
 * An event is a conference of {@link Conferences} held in its owner's room; what only events have lives here and is
 * merged into the conference detail (/v1/conferences/{c}, answered by ConferencesApi): privacy, the cover,
 * enrollments, ratings, recordings with their slides, likes and playback reports; and the owner's edits
 * (/conferences/{c}: subject, notice, agenda, switches; summary; cover upload).
 */
public class RoomsApi {
    public static final int NOT_ALLOWED = ConferencesApi.NOT_ALLOWED;
    /** The user is on the room's blacklist. */
    public static final int BLACKLISTED = 40321;
    /** Said twice what may be said once (a rating, an enrollment). */
    public static final int ALREADY = 40330;
    /** The event is not (or no longer) in the state the call needs. */
    public static final int WRONG_STATE = 40331;

    /** FollowerInfo's srctype: 4 followed in the app. */
    static final int FOLLOWED_IN_APP = 4;

    static class Room {
        final String id;
        String name, subject = "", logo = "";
        final Account owner;
        final String ownerName;
        final boolean organization;
        final int capacity;
        long updateTime = Conferences.now();
        /** userId -> when they followed. */
        final Map<String, Long> followers = new LinkedHashMap<>();
        /** userId -> when they were put on the blacklist. */
        final Map<String, Long> blacklist = new LinkedHashMap<>();

        Room(String id, Account owner, String ownerName, boolean organization, int capacity) {
            this.id = id;
            this.name = id;
            this.owner = owner;
            this.ownerName = ownerName;
            this.organization = organization;
            this.capacity = capacity;
        }
    }

    /** A recording of an event (OpusRecord): its file, length in ms and when it started (s). */
    static class Recording {
        final String url;
        final long durationMs, time;
        final int size;

        Recording(String url, long durationMs, long time, int size) {
            this.url = url;
            this.durationMs = durationMs;
            this.time = time;
            this.size = size;
        }
    }

    /** What a conference held as a room event adds. */
    static class Event {
        boolean privacy;
        String coverUrl = "";
        /** userId -> when they enrolled. */
        final Map<String, Long> enrolled = new LinkedHashMap<>();
        /** userId -> {star, message, time}. */
        final Map<String, Object[]> ratings = new LinkedHashMap<>();
        final List<Recording> recordings = new ArrayList<>();
        /** The slide shown from a moment on (KeyPoint): {timestamp, userid, type, content: {url, page}}. */
        final List<JSONObject> keypoints = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>();
        /** Playback reports by eventId (PlaybackStatistics), so a resent one counts once. */
        final Map<String, JSONObject> reports = new LinkedHashMap<>();

        int averageRating() {
            if (ratings.isEmpty()) return 0;
            int sum = 0;
            for (Object[] r : ratings.values()) sum += (Integer) r[0];
            return Math.round((float) sum / ratings.size());
        }
    }

    private static final Map<StubServer, RoomsApi> ALL = new WeakHashMap<>();

    private final StubServer server;
    private final State state;
    private final Conferences conferences;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private Router.Handler conferenceDetail;
    private long nextFile = 1;

    private RoomsApi(StubServer server) {
        this.server = server;
        this.state = server.state();
        this.conferences = Conferences.of(server);
    }

    /** The rooms of a server (made at the first call). */
    public static RoomsApi of(StubServer server) {
        synchronized (ALL) {
            return ALL.computeIfAbsent(server, RoomsApi::new);
        }
    }

    /** Registered before ListsApi and ConferencesApi: these routes take the paths they share with them. */
    void register(Router r) {
        // The conference detail is ConferencesApi's; the events' part is added to what it answers.
        new ConferencesApi(server).register(new Router(state) {
            @Override
            public void get(String path, Handler h) {
                if (path.equals("/v1/conferences/{c}")) conferenceDetail = h;
            }

            @Override
            public void post(String path, Handler h) {
            }

            @Override
            public void delete(String path, Handler h) {
            }
        });
        r.get("/v1/conferences/{c}", this::detail);

        r.get("/v1/confrooms", this::rooms);
        r.get("/v1/confrooms/{id}", this::room);
        r.post("/v1/confrooms/{id}", this::updateRoom);
        r.post("/v1/confrooms/{id}/logo", this::uploadLogo);
        r.get("/v1/confrooms/{id}/conferences", this::roomEvents);
        r.post("/v1/confrooms/{id}/conferences", this::schedule);
        r.get("/v1/confrooms/{id}/followers", this::followers);
        r.post("/v1/confrooms/{id}/followers", this::follow);
        r.delete("/v1/confrooms/{id}/followers/{userId}", this::unfollow);
        r.get("/v1/confrooms/{id}/blacklist", this::blacklist);
        r.post("/v1/confrooms/{id}/blacklist", this::addToBlacklist);
        r.delete("/v1/confrooms/{id}/blacklist/{userId}", this::removeFromBlacklist);
        r.get("/v1/confrooms/{id}/playbacks", this::playbacks);
        r.get("/roomfiles/{file}", this::file);

        r.post("/conferences/{c}", this::updateEvent);
        r.post("/conferences/{c}/summary", this::summary);
        r.post("/conferences/{c}/upload", this::uploadImage);
        r.post("/conferences/{c}/enrollment", this::enroll);
        r.get("/conferences/{c}/enrollment", this::enrollments);
        r.post("/conferences/{c}/appraise/{star}", this::rate);
        r.get("/conferences/{c}/appraise", this::ratings);
        r.get("/conferences/{c}/playback", this::playback);
        r.post("/v1/playbacks/{c}/love", this::like);
        r.post("/stat/playback/conferences/{c}", this::report);
        r.get("/recordings/{c}/{file}", this::file);
    }

    // ---- rooms

    /** The room an account owns, made on first use under the name its login reply gives ("roomname"). */
    private Room ownRoom(Account a) {
        String id = Conferences.ownRoomId(a);
        Room room = rooms.get(id);
        if (room == null) {
            room = new Room(id, a, a.nickname, a.organization != null, a.roomCapacity);
            rooms.put(id, room);
        }
        return room;
    }

    /** A public room of the demo account's organization that the demo account follows. */
    private void seedFor(Account a) {
        if (!StubServer.DEMO_PHONE.equals(a.mobile) || a.organization == null) return;
        String id = a.organization.name + "发布厅";
        if (rooms.containsKey(id)) return;
        Room room = new Room(id, null, a.organization.name, true, 100);
        room.subject = "每周产品发布会";
        room.followers.put(a.userId, Conferences.now());
        rooms.put(id, room);
    }

    /** The room of the path; rooms of accounts that never asked for theirs are made here too. */
    private Room room(Req req, Account viewer) {
        seedFor(viewer);
        ownRoom(viewer);
        String id = req.param("id");
        Room room = rooms.get(id);
        if (room == null) {
            for (Account x : state.accounts()) if (Conferences.ownRoomId(x).equals(id)) room = ownRoom(x);
        }
        if (room == null) throw ApiError.code(ApiError.NOT_FOUND, "会议室不存在");
        return room;
    }

    private static void needOwner(Room room, Account a) {
        if (room.owner != a) throw ApiError.code(NOT_ALLOWED, "只有会议室主人可以这样做");
    }

    /** The room's events a viewer may see: not deleted from their records, private ones only to those invited. */
    private List<Conferences.Conference> eventsIn(Room room, Account viewer) {
        List<Conferences.Conference> out = new ArrayList<>();
        if (room.owner == null) return out;
        for (Conferences.Conference c : conferences.all()) {
            if (!c.roomId.equals(room.id) || c.hiddenFor.contains(viewer.userId)) continue;
            if (event(c).privacy && !c.involves(viewer)) continue;
            out.add(c);
        }
        return out;
    }

    /**
     * The event open in the room now, else the next one scheduled; null if none. A private one shows too: those
     * not invited enter it with its password.
     */
    private Conferences.Conference current(Room room, Account viewer) {
        if (room.owner == null) return null;
        Conferences.Conference live = conferences.liveIn(room.id);
        if (live != null && !live.hiddenFor.contains(viewer.userId)) return live;
        Conferences.Conference next = null;
        for (Conferences.Conference c : conferences.all()) {
            if (!c.roomId.equals(room.id) || c.hiddenFor.contains(viewer.userId)) continue;
            if (c.isScheduled() && c.state == Conferences.OPEN && (next == null || c.schedTime < next.schedTime)) next = c;
        }
        return next;
    }

    private JSONObject roomListJson(Room room, Account viewer) throws JSONException {
        Conferences.Conference c = current(room, viewer);
        boolean scheduling = c != null && c.state == Conferences.OPEN && c.isScheduled();
        return new JSONObject()
                .put("id", room.id)
                .put("name", room.name)
                .put("logo", room.logo)
                .put("subject", room.subject)
                .put("capacity", room.capacity)
                .put("admin", room.owner == viewer)
                .put("ownername", room.ownerName)
                .put("isorganization", room.organization)
                .put("updatetime", room.updateTime)
                .put("running", c != null && !scheduling)
                .put("scheduling", scheduling);
    }

    /** The user's own room first, then the rooms the user follows. */
    private Reply rooms(Req req) throws Exception {
        Account a = req.user();
        seedFor(a);
        Room own = ownRoom(a);
        JSONArray out = new JSONArray().put(roomListJson(own, a));
        for (Room room : rooms.values()) {
            if (room != own && room.followers.containsKey(a.userId)) out.put(roomListJson(room, a));
        }
        return Reply.json(out);
    }

    /**
     * The room page. "conference" is the event open in it (state 2) or the next one scheduled (state 1); a
     * viewer who is not invited needs to knock at a locked one and to give the password of a private one.
     */
    private Reply room(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        List<Conferences.Conference> all = eventsIn(room, a);
        int over = 0, coming = 0, played = 0;
        long lastOver = 0, lastComing = 0, lastPlayed = 0;
        for (Conferences.Conference c : all) {
            if (c.isOver()) {
                over++;
                lastOver = Math.max(lastOver, c.endTime);
                if (!event(c).recordings.isEmpty()) {
                    played++;
                    lastPlayed = Math.max(lastPlayed, c.endTime);
                }
            } else {
                coming++;
                lastComing = Math.max(lastComing, c.updateTime);
            }
        }
        JSONObject owner = new JSONObject()
                .put("nickname", room.ownerName)
                .put("isorganization", room.organization)
                .put("avatar", room.owner != null ? room.owner.avatar : "")
                .put("phone", room.owner != null ? room.owner.mobile : "")
                .put("desc", room.owner != null ? room.owner.desc : "");
        JSONObject summary = new JSONObject()
                .put("follow", count(room.followers.size(), room.followers.isEmpty() ? 0 : Collections.max(room.followers.values())))
                .put("launch", count(over, lastOver))
                .put("playback", count(played, lastPlayed))
                .put("schedule", count(coming, lastComing));
        JSONObject o = new JSONObject()
                .put("id", room.id)
                .put("name", room.name)
                .put("subject", room.subject)
                .put("logo", room.logo)
                .put("followerId", room.followers.containsKey(a.userId) ? a.userId : "")
                .put("followers", room.followers.size())
                .put("admin", room.owner == a)
                .put("shareurl", server.baseUrl() + "/rooms/" + room.id)
                .put("updatetime", room.updateTime)
                .put("owner", owner)
                .put("summary", summary);
        Conferences.Conference c = current(room, a);
        if (c != null) {
            boolean admitted = c.involves(a) || event(c).enrolled.containsKey(a.userId);
            boolean locked = (c.status & 2) != 0;
            o.put("conference", new JSONObject()
                    .put("confid", c.id)
                    .put("subject", c.subject)
                    .put("ownername", c.owner.nickname)
                    .put("opentime", c.isScheduled() ? c.schedTime : c.openTime)
                    .put("state", c.state == Conferences.OPEN && c.isScheduled() ? 1 : 2)
                    .put("type", c.type)
                    .put("knock_required", !admitted && locked ? 1 : 0)
                    .put("password_required", !admitted && !locked && event(c).privacy)
                    .put("password", c.owner == a ? c.password : ""));
        }
        return Reply.json(o);
    }

    private static JSONObject count(int n, long latest) throws JSONException {
        return new JSONObject().put("count", n).put("lastest_time", latest);
    }

    /** ConferenceBuilder: {logo | confname | subject}, the owner only. */
    private Reply updateRoom(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        needOwner(room, a);
        JSONObject b = req.json();
        if (b.has("confname")) {
            String name = b.optString("confname").trim();
            if (name.isEmpty()) throw ApiError.code(ApiError.BAD_PARAMS, "会议室名称不可为空");
            room.name = name;
        }
        if (b.has("subject")) room.subject = b.optString("subject");
        if (b.has("logo")) {
            String logo = b.optString("logo");
            if (!logo.isEmpty() && state.files.get(pathOf(logo)) == null) throw ApiError.code(ApiError.BAD_PARAMS, "封面图片不存在");
            room.logo = logo;
        }
        room.updateTime = Conferences.now();
        return Reply.ok();
    }

    /** The owner uploads an image ("image") -> {url}; the room shows it once it is set as the logo. */
    private Reply uploadLogo(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        needOwner(room, a);
        return Reply.json(new JSONObject().put("url", store(req.part("image"), a)));
    }

    private String store(Multipart.Part p, Account a) {
        if (p.data.length == 0) throw ApiError.code(ApiError.BAD_PARAMS, "文件为空");
        String name = "f" + (nextFile++) + (p.filename != null && p.filename.contains(".") ? p.filename.substring(p.filename.lastIndexOf('.')) : ".jpg");
        state.files.put("/roomfiles/" + name, new State.Stored(name, p.contentType, a.userId, p.data));
        return server.baseUrl() + "/roomfiles/" + name;
    }

    private String pathOf(String url) {
        return url.startsWith(server.baseUrl()) ? url.substring(server.baseUrl().length()) : url;
    }

    private Reply file(Req req) {
        State.Stored f = state.files.get(req.path);
        if (f == null) throw ApiError.status(404, "not found");
        return new Reply(200, f.contentType == null ? "application/octet-stream" : f.contentType, f.data);
    }

    /**
     * ?state=3: the events over (ended or cancelled), newest first (ConferenceSummary); ?state=1: those to come or
     * open now, soonest first (WeekdaySummary); &offset, &limit.
     */
    private Reply roomEvents(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        String which = req.needQuery("state");
        if (!which.equals("1") && !which.equals("3")) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: state");
        boolean over = which.equals("3");
        List<Conferences.Conference> list = new ArrayList<>();
        for (Conferences.Conference c : eventsIn(room, a)) if (c.isOver() == over) list.add(c);
        list.sort((x, y) -> over ? Long.compare(startOf(y), startOf(x)) : Long.compare(startOf(x), startOf(y)));
        JSONArray out = new JSONArray();
        for (Conferences.Conference c : page(list, req)) out.put(summaryJson(c));
        return Reply.json(out);
    }

    private static long startOf(Conferences.Conference c) {
        return c.isScheduled() ? c.schedTime : c.openTime;
    }

    private static <T> List<T> page(List<T> list, Req req) {
        int offset = number(req.query("offset"), 0);
        int limit = number(req.query("limit"), list.size());
        if (offset < 0 || limit < 0) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: offset/limit");
        return list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit));
    }

    private static int number(String v, int fallback) {
        try {
            return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: " + v);
        }
    }

    /** An event as the room's lists read it (ConferenceSummary; times in seconds). */
    private JSONObject summaryJson(Conferences.Conference c) throws JSONException {
        Event e = event(c);
        float average = 0;
        for (Object[] r : e.ratings.values()) average += (Integer) r[0];
        if (!e.ratings.isEmpty()) average /= e.ratings.size();
        return new JSONObject()
                .put("confid", c.id)
                .put("subject", c.subject)
                .put("privacy", e.privacy)
                .put("state", c.state)
                .put("status", c.status)
                .put("members", c.members.size())
                .put("records", e.recordings.size())
                .put("sharings", c.sharings.size())
                .put("appraise", average)
                .put("appraise_count", e.ratings.size())
                .put("logo", e.coverUrl)
                .put("owner", c.owner.userId)
                .put("ownername", c.owner.nickname)
                .put("schedtime", startOf(c))
                .put("opentime", c.openTime)
                .put("updatetime", c.updateTime);
    }

    /**
     * ScheduleBody {type: schedule, subject, schedtime, privacy, appver, members: Guest.toJson ({userId} or
     * {phone, name})} from the room's owner -> {confid}. A start a little in the past is taken as "now".
     */
    private Reply schedule(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        needOwner(room, a);
        JSONObject b = req.json();
        String subject = b.optString("subject").trim();
        if (subject.isEmpty()) throw ApiError.code(ApiError.BAD_PARAMS, "活动主题不可为空");
        if (!"schedule".equals(b.optString("type"))) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: type");
        long now = Conferences.now();
        long start = b.optLong("schedtime");
        if (start < now - 300) throw ApiError.code(ApiError.BAD_PARAMS, "开始时间不能早于当前时间");
        boolean paid = a.type >= 1 && (a.expireTime == 0 || a.expireTime > now);
        if (!paid && a.tempTime <= now) throw ApiError.code(ConferencesApi.BALANCE, "您的试用期已结束，余额不足，请充值后再创建活动");
        JSONArray members = b.optJSONArray("members");
        if (members != null && members.length() + 1 > a.roomCapacity) {
            throw ApiError.code(ConferencesApi.OVER_CAPACITY, "参会人数超出会议室容量(" + a.roomCapacity + "人)");
        }
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (m.optString("userId").isEmpty() && m.optString("phone").isEmpty()) throw ApiError.missing("members[" + i + "].userId");
        }
        Conferences.Conference c = conferences.create(a, subject, "schedule");
        c.schedTime = Math.max(start, now);
        c.openTime = c.schedTime;
        event(c).privacy = b.optBoolean("privacy");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (m.optString("userId").equals(a.userId)) continue;
            conferences.invite(c, m.optString("userId"), m.optString("name"), m.optString("phone"), m.optBoolean("dialin"));
        }
        room.updateTime = now;
        return Reply.json(new JSONObject().put("confid", c.id));
    }

    // ---- followers and the blacklist

    /** The room's followers, newest first (FollowerInfo in {data}); the owner only; &offset, &limit. */
    private Reply followers(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        needOwner(room, a);
        List<String> ids = new ArrayList<>(room.followers.keySet());
        Collections.reverse(ids);
        JSONArray out = new JSONArray();
        for (String id : page(ids, req)) {
            Account f = state.byUserId(id);
            out.put(new JSONObject()
                    .put("followerId", id)
                    .put("nickname", f != null ? f.nickname : "")
                    .put("avatar", f != null ? f.avatar : "")
                    .put("phone", f != null ? f.mobile : "")
                    .put("src", "APP")
                    .put("srctype", FOLLOWED_IN_APP)
                    .put("update_at", room.followers.get(id)));
        }
        return Reply.json(new JSONObject().put("data", out));
    }

    /** {followerId}: the user follows the room (their own follow only; not their own room; not when blacklisted). */
    private Reply follow(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        if (!need(req.json(), "followerId").equals(a.userId)) throw ApiError.code(ApiError.BAD_PARAMS, "只能关注自己");
        if (room.owner == a) throw ApiError.code(NOT_ALLOWED, "不能关注自己的会议室");
        if (room.blacklist.containsKey(a.userId)) throw ApiError.code(BLACKLISTED, "您已被会议室主人拉黑，无法关注");
        if (!room.followers.containsKey(a.userId)) room.followers.put(a.userId, Conferences.now());
        return Reply.ok();
    }

    /** A follower stops following, or the owner removes a follower. */
    private Reply unfollow(Req req) {
        Account a = req.user();
        Room room = room(req, a);
        String id = req.param("userId");
        if (!id.equals(a.userId) && room.owner != a) throw ApiError.code(ApiError.BAD_PARAMS, "只能取消自己的关注");
        if (room.followers.remove(id) == null) throw ApiError.code(ApiError.NOT_FOUND, "未关注该会议室");
        return Reply.ok();
    }

    /** The blacklist, newest first (ContactEntity); the owner only. */
    private Reply blacklist(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        needOwner(room, a);
        List<String> ids = new ArrayList<>(room.blacklist.keySet());
        Collections.reverse(ids);
        JSONArray out = new JSONArray();
        for (String id : ids) {
            Account u = state.byUserId(id);
            out.put(new JSONObject().put("userId", id).put("nickname", u != null ? u.nickname : "")
                    .put("avatar", u != null ? u.avatar : "").put("phone", u != null ? u.mobile : "")
                    .put("update_at", room.blacklist.get(id)));
        }
        return Reply.json(out);
    }

    /** {userId}: the owner blacklists a user, who stops following the room. */
    private Reply addToBlacklist(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        needOwner(room, a);
        String id = need(req.json(), "userId");
        if (state.byUserId(id) == null) throw ApiError.code(ApiError.NOT_FOUND, "用户不存在: " + id);
        if (id.equals(a.userId)) throw ApiError.code(ApiError.BAD_PARAMS, "不能把自己拉入黑名单");
        room.followers.remove(id);
        if (!room.blacklist.containsKey(id)) room.blacklist.put(id, Conferences.now());
        return Reply.ok();
    }

    private Reply removeFromBlacklist(Req req) {
        Account a = req.user();
        Room room = room(req, a);
        needOwner(room, a);
        if (room.blacklist.remove(req.param("userId")) == null) throw ApiError.code(ApiError.NOT_FOUND, "该用户不在黑名单中");
        return Reply.ok();
    }

    /** The room's past events with recordings, newest first (OpusEntity; duration in ms); &offset, &limit. */
    private Reply playbacks(Req req) throws Exception {
        Account a = req.user();
        Room room = room(req, a);
        List<Conferences.Conference> list = new ArrayList<>();
        for (Conferences.Conference c : eventsIn(room, a)) if (c.isOver() && !event(c).recordings.isEmpty()) list.add(c);
        list.sort((x, y) -> Long.compare(y.openTime, x.openTime));
        JSONArray out = new JSONArray();
        for (Conferences.Conference c : page(list, req)) {
            Event e = event(c);
            long duration = 0;
            for (Recording r : e.recordings) duration += r.durationMs;
            out.put(new JSONObject().put("id", c.id).put("subject", c.subject).put("opentime", c.openTime)
                    .put("coverurl", e.coverUrl).put("duration", duration).put("likes", e.likes.size())
                    .put("plays", e.reports.size()));
        }
        return Reply.json(out);
    }

    // ---- events

    Event event(Conferences.Conference c) {
        synchronized (state) {
            return events.computeIfAbsent(c.id, k -> new Event());
        }
    }

    /** The conference of the path, unless the user deleted it from their records. */
    private Conferences.Conference conference(Req req, Account a) {
        Conferences.Conference c = conferences.get(req.param("c"));
        if (c == null || c.hiddenFor.contains(a.userId)) throw ApiError.code(ApiError.NOT_FOUND, "会议不存在");
        return c;
    }

    private static void needOwner(Conferences.Conference c, Account a) {
        if (c.owner != a) throw ApiError.code(NOT_ALLOWED, "只有活动发起人可以这样做");
    }

    /** Took part: in the event now, or entered it once. */
    static boolean tookPart(Conferences.Member m) {
        return m != null && (m.joined || m.enterTime > 0);
    }

    /** Counted as present: of an ended conference those who took part, else those in it now. */
    static boolean present(Conferences.Conference c, Conferences.Member m) {
        return c.state == Conferences.ENDED ? tookPart(m) : m.joined;
    }

    /**
     * ConferencesApi's detail with the event's part: in data and confdoc privacy, coverurl, records (and the
     * recordings in "record"), absence, appraise (the average), appraise_count, enrollments; for the viewer
     * enrolled, appraise (their rating) and joined (took part).
     */
    private Reply detail(Req req) throws Exception {
        Reply reply = conferenceDetail.handle(req);
        JSONObject o = new JSONObject(new String(reply.body, StandardCharsets.UTF_8));
        if (o.has("errorcode")) return reply;
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        Event e = event(c);
        int absence = 0;
        for (Conferences.Member m : c.members.values()) if (!m.userId.equals(c.owner.userId) && !tookPart(m)) absence++;
        JSONArray record = new JSONArray();
        for (Recording r : e.recordings) {
            record.put(new JSONObject().put("url", r.url).put("duration", r.durationMs).put("size", r.size).put("time", r.time));
        }
        for (String key : new String[]{"data", "confdoc"}) {
            JSONObject d = o.optJSONObject(key);
            if (d == null) continue;
            d.put("privacy", e.privacy).put("coverurl", e.coverUrl).put("records", e.recordings.size()).put("record", record)
                    .put("absence", absence).put("appraise", e.averageRating()).put("appraise_count", e.ratings.size())
                    .put("enrollments", e.enrolled.size());
        }
        Object[] mine = e.ratings.get(a.userId);
        o.put("enrolled", e.enrolled.containsKey(a.userId))
                .put("appraise", mine == null ? 0 : (Integer) mine[0])
                .put("joined", tookPart(c.member(a.userId)));
        return Reply.json(o);
    }

    /** MeetingBody {subject, notice, agenda, privacy, autorecord, muteall, coverurl}: the owner edits the event. */
    private Reply updateEvent(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        needOwner(c, a);
        if (c.state == Conferences.CANCELLED) throw ApiError.code(WRONG_STATE, "活动已取消");
        JSONObject b = req.json();
        if (b.has("subject")) {
            String subject = b.optString("subject").trim();
            if (subject.isEmpty()) throw ApiError.code(ApiError.BAD_PARAMS, "主题不可为空");
            c.subject = subject;
            c.name = subject;
        }
        if (b.has("notice")) c.notice = b.optString("notice");
        if (b.has("agenda")) {
            JSONArray agenda = b.optJSONArray("agenda");
            if (agenda == null) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: agenda");
            for (int i = 0; i < agenda.length(); i++) need(agenda.getJSONObject(i), "title");
            c.agenda = agenda;
        }
        Event e = event(c);
        if (b.has("privacy")) e.privacy = b.optBoolean("privacy");
        if (b.has("autorecord")) c.status = b.optBoolean("autorecord") ? c.status | 1 : c.status & ~1;
        if (b.has("muteall")) c.status = b.optBoolean("muteall") ? c.status | 4 : c.status & ~4;
        if (b.has("coverurl")) {
            String cover = b.optString("coverurl");
            if (!cover.isEmpty() && state.files.get(pathOf(cover)) == null) throw ApiError.code(ApiError.BAD_PARAMS, "封面图片不存在");
            e.coverUrl = cover;
        }
        c.updateTime = Conferences.now();
        return Reply.ok();
    }

    /** {summary}: the owner writes the event's summary once it has taken place. */
    private Reply summary(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        needOwner(c, a);
        if (c.state == Conferences.CANCELLED || (c.isScheduled() && c.state == Conferences.OPEN)) {
            throw ApiError.code(WRONG_STATE, "活动尚未开始，不能填写纪要");
        }
        c.summary = req.json().optString("summary");
        c.updateTime = Conferences.now();
        return Reply.ok();
    }

    /** The owner uploads a cover ("image") -> {url}; it is shown once set as coverurl. */
    private Reply uploadImage(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        needOwner(c, a);
        return Reply.json(new JSONObject().put("url", store(req.part("image"), a)));
    }

    /** A visitor enrolls in an event that has not started; invitees and the owner are in it already. */
    private Reply enroll(Req req) {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        if (c.state != Conferences.OPEN || !c.isScheduled()) throw ApiError.code(WRONG_STATE, "活动已开始或已结束，不能报名");
        if (c.involves(a)) throw ApiError.code(ALREADY, "您已在受邀名单中");
        Room room = rooms.get(c.roomId);
        if (room != null && room.blacklist.containsKey(a.userId)) throw ApiError.code(BLACKLISTED, "您已被会议室主人拉黑，无法报名");
        Event e = event(c);
        if (e.enrolled.containsKey(a.userId)) throw ApiError.code(ALREADY, "您已报名");
        e.enrolled.put(a.userId, Conferences.now());
        c.updateTime = Conferences.now();
        return Reply.ok();
    }

    /** Who enrolled, in order (UserSummary in {data}, {next}); the owner only; &offset, &limit. */
    private Reply enrollments(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        needOwner(c, a);
        Event e = event(c);
        List<String> ids = page(new ArrayList<>(e.enrolled.keySet()), req);
        JSONArray out = new JSONArray();
        for (String id : ids) {
            Account u = state.byUserId(id);
            out.put(new JSONObject().put("userId", id).put("nickname", u != null ? u.nickname : "")
                    .put("avatar", u != null ? u.avatar : "").put("updatetime", e.enrolled.get(id)));
        }
        return Reply.json(new JSONObject().put("data", out).put("next", number(req.query("offset"), 0) + ids.size()));
    }

    /**
     * A score out of 100 (AppraiseActivity sends stars x 20) [?message=] from someone who took part (or its owner),
     * once, after the event has started; kept and reported as 1..5 stars.
     */
    private Reply rate(Req req) {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        int score = number(req.param("star"), 0);
        if (score < 1 || score > 100) throw ApiError.code(ApiError.BAD_PARAMS, "请先选择评分");
        int star = Math.max(1, Math.round(score / 20f));
        if (c.state != Conferences.RUNNING && c.state != Conferences.ENDED) throw ApiError.code(WRONG_STATE, "活动尚未开始，不能评价");
        if (c.owner != a && !tookPart(c.member(a.userId))) throw ApiError.code(NOT_ALLOWED, "只有参加过活动的人可以评价");
        Event e = event(c);
        if (e.ratings.containsKey(a.userId)) throw ApiError.code(ALREADY, "您已经评价过了");
        String message = req.query("message") == null ? "" : req.query("message");
        e.ratings.put(a.userId, new Object[]{star, message, Conferences.now()});
        return Reply.ok();
    }

    /** The ratings, newest first (AppraiseEntity in {data}, {next}); &offset, &limit. */
    private Reply ratings(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        Event e = event(c);
        List<String> ids = new ArrayList<>(e.ratings.keySet());
        Collections.reverse(ids);
        ids = page(ids, req);
        JSONArray out = new JSONArray();
        for (String id : ids) {
            Account u = state.byUserId(id);
            Object[] r = e.ratings.get(id);
            out.put(new JSONObject().put("userId", id).put("nickname", u != null ? u.nickname : "")
                    .put("avatar", u != null ? u.avatar : "").put("appraise", r[0]).put("message", r[1])
                    .put("updatetime", r[2]));
        }
        return Reply.json(new JSONObject().put("data", out).put("next", number(req.query("offset"), 0) + ids.size()));
    }

    /** {subject, likes, records: [OpusRecord], keypoints: [KeyPoint]} of an event that has taken place. */
    private Reply playback(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        Event e = event(c);
        if (e.privacy && !c.involves(a)) throw ApiError.code(NOT_ALLOWED, "这是一场私密活动");
        if (!c.isOver() && c.state != Conferences.RUNNING) throw ApiError.code(WRONG_STATE, "活动尚未开始，没有回放");
        JSONArray records = new JSONArray();
        for (Recording r : e.recordings) {
            records.put(new JSONObject().put("url", r.url).put("duration", r.durationMs).put("size", r.size).put("time", r.time));
        }
        return Reply.json(new JSONObject().put("subject", c.subject).put("likes", e.likes.size())
                .put("records", records).put("keypoints", new JSONArray(e.keypoints)));
    }

    /** A like of the event's playback, once per user -> {likes}. */
    private Reply like(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        Event e = event(c);
        if (e.recordings.isEmpty()) throw ApiError.code(WRONG_STATE, "该活动没有回放");
        e.likes.add(a.userId);
        return Reply.json(new JSONObject().put("likes", e.likes.size()));
    }

    /** A playback report (PlaybackStatistics: {platform, startTime, eventId, actions: [{action, moment}]}); once per eventId. */
    private Reply report(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conference(req, a);
        JSONObject b = req.json();
        String eventId = need(b, "eventId");
        JSONArray actions = b.optJSONArray("actions");
        if (actions == null) throw ApiError.missing("actions");
        for (int i = 0; i < actions.length(); i++) need(actions.getJSONObject(i), "action");
        Event e = event(c);
        if (!e.reports.containsKey(eventId)) e.reports.put(eventId, b.put("userId", a.userId));
        return Reply.ok();
    }

    // ---- for tests (only strings and numbers cross: tests run in another class loader)

    /** Adds a recording to an event (stored as a file this server serves); returns its url. */
    public String addRecording(String confId, String fileName, long durationMs, long startTime, byte[] data) {
        synchronized (state) {
            Conferences.Conference c = conferences.get(confId);
            String path = "/recordings/" + confId + "/" + fileName;
            state.files.put(path, new State.Stored(fileName, "audio/mpeg", c.owner.userId, data));
            Recording r = new Recording(server.baseUrl() + path, durationMs, startTime, data.length);
            event(c).recordings.add(r);
            c.updateTime = Conferences.now();
            return r.url;
        }
    }

    /** The slide (an image url, page n) shown from a moment (s) of the event on. */
    public void addKeyPoint(String confId, long timestamp, String imageUrl, int page) {
        synchronized (state) {
            Conferences.Conference c = conferences.get(confId);
            try {
                event(c).keypoints.add(new JSONObject().put("timestamp", timestamp).put("userid", c.owner.userId).put("type", 1)
                        .put("content", new JSONObject().put("url", imageUrl).put("page", page)));
            } catch (JSONException ignored) {
            }
        }
    }

    /** The room's follower ids, in the order they followed. */
    public List<String> followerIds(String roomId) {
        synchronized (state) {
            Room room = rooms.get(roomId);
            return room == null ? new ArrayList<>() : new ArrayList<>(room.followers.keySet());
        }
    }

    /** Someone follows a room (as the app's follow does). */
    public void addFollower(String roomId, String userId) {
        synchronized (state) {
            Room room = rooms.get(roomId);
            if (room == null) {
                for (Account x : state.accounts()) if (Conferences.ownRoomId(x).equals(roomId)) room = ownRoom(x);
            }
            room.followers.put(userId, Conferences.now());
        }
    }

    public List<String> blacklistIds(String roomId) {
        synchronized (state) {
            Room room = rooms.get(roomId);
            return room == null ? new ArrayList<>() : new ArrayList<>(room.blacklist.keySet());
        }
    }

    /** The room's name, subject and logo url. */
    public String[] roomInfo(String roomId) {
        synchronized (state) {
            Room room = rooms.get(roomId);
            return room == null ? null : new String[]{room.name, room.subject, room.logo};
        }
    }

    /** The stored bytes behind a url of this server (an uploaded logo or cover), or null. */
    public byte[] fileAt(String url) {
        synchronized (state) {
            State.Stored f = state.files.get(pathOf(url));
            return f == null ? null : f.data;
        }
    }

    /** {star, message} of each rating, in order; the raters' ids in ratingIds. */
    public List<String> ratings(String confId) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, Object[]> r : event(conferences.get(confId)).ratings.entrySet()) {
                out.add(r.getKey() + ":" + r.getValue()[0] + ":" + r.getValue()[1]);
            }
            return out;
        }
    }

    public void rate(String confId, String userId, int star, String message) {
        synchronized (state) {
            event(conferences.get(confId)).ratings.put(userId, new Object[]{star, message, Conferences.now()});
        }
    }

    public List<String> enrolledIds(String confId) {
        synchronized (state) {
            return new ArrayList<>(event(conferences.get(confId)).enrolled.keySet());
        }
    }

    public void enroll(String confId, String userId) {
        synchronized (state) {
            event(conferences.get(confId)).enrolled.put(userId, Conferences.now());
        }
    }

    /** An event's agenda, as JSON text. */
    public String agendaOf(String confId) {
        synchronized (state) {
            return conferences.get(confId).agenda.toString();
        }
    }

    public boolean isPrivate(String confId) {
        synchronized (state) {
            return event(conferences.get(confId)).privacy;
        }
    }

    public String coverOf(String confId) {
        synchronized (state) {
            return event(conferences.get(confId)).coverUrl;
        }
    }

    public int likes(String confId) {
        synchronized (state) {
            return event(conferences.get(confId)).likes.size();
        }
    }

    /** The playback reports received for an event, as JSON text. */
    public List<String> playReports(String confId) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            for (JSONObject o : event(conferences.get(confId)).reports.values()) out.add(o.toString());
            return out;
        }
    }

    /** A session for an account, as its login opens one: the value of the NCSESSION cookie (for calls made as another user). */
    public String sessionOf(String userId) {
        return state.newSession(state.byUserId(userId), "test-device");
    }
}
