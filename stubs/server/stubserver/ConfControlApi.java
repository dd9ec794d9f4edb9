// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.diff.JsonDiff;

import org.java_websocket.WebSocket;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;

import static stubserver.Req.need;

/**
 * The live conference (the room screen, ConferenceSession and VoipCallSession): /confcontrol (resources, the
 * versioned conference, members and sharings documents, video, displaying, Record, MuteAll, Lock, the floor,
 * the controller, user Mute, kicking, devices, interruptions, music, chat messages), the invitees called from
 * the room, knocks at a locked room, and the websocket ({@link ConferenceSocketServer}, subprotocol
 * "conference").
 *
 * The conferences, their members, sharings and messages live in {@link Conferences}; a {@link Room} adds what
 * only exists while a conference is live: the devices in it, the controller, the document on display, the
 * videos, raised hands, the music, knocks. Each room keeps its three documents (conference, members,
 * sharings) as the app reads them, each with a version: {@link #sync} rebuilds them from the state after every
 * change (and a watcher every 200 ms, for changes made through other APIs), and when one differs its version
 * goes up by one and its subscribers get the JSON Patch from the old to the new document.
 */
public class ConfControlApi {
    /** The room refuses this user: locked (not a member) or removed by the host (the room only offers to leave). */
    public static final int REFUSED = 402;
    public static final int NOT_ALLOWED = ConferencesApi.NOT_ALLOWED;

    /** Device status bits (CallInfo): 1 muted by the host, 2 hung up by the host, 0x10000 in a phone call. */
    static final int DEVICE_MUTED = 0x1, DEVICE_HUNG_UP = 0x2, DEVICE_INTERRUPTED = 0x10000;
    /** Member status bits (Attendee): 1 the controller (moderator), 8 a raised hand (QueueForFloorsActivity). */
    static final int MEMBER_MODERATOR = 0x1, MEMBER_HAND = 0x8;
    /** Conference status bit for the background music (ConferenceDetail.isBgmEnabled). */
    static final int STATUS_MUSIC = 32;

    /** One device of a user in the live conference (CallInfo). */
    static class Device {
        final String userId, uuid;
        final String callid;
        int status;
        /** 1 waiting to be connected (subscribed), 2 in the call (it reports its network). */
        int callstate = 1;
        int network;
        final long enterTime = Conferences.now();

        Device(String userId, String uuid) {
            this.userId = userId;
            this.uuid = uuid;
            this.callid = "dev-" + uuid;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("uuid", uuid).put("type", 1).put("status", status)
                    .put("callstate", callstate).put("sipstatus", callstate == 2 ? 200 : 0).put("network", network)
                    .put("reason", "").put("callid", callid).put("enter_time", enterTime);
        }
    }

    /** A knock at the locked room: 0 waiting, 1 let in, 3 refused (KnockPopup). */
    static class Knock {
        final String knockId;
        final Account account;
        final String msg;
        final long time = Conferences.now();
        int state = 0;
        String reply = "";

        Knock(String knockId, Account account, String msg) {
            this.knockId = knockId;
            this.account = account;
            this.msg = msg;
        }
    }

    /** One subscription of a websocket to a conference. */
    static class Subscriber {
        final String userId, uuid;

        Subscriber(String userId, String uuid) {
            this.userId = userId;
            this.uuid = uuid;
        }
    }

    /** What only exists while a conference is live, and its three documents. */
    public static class Room {
        final Conferences.Conference conference;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Set<String> hands = new LinkedHashSet<>();
        final Set<String> removed = new LinkedHashSet<>();
        final List<JSONObject> videos = new ArrayList<>();
        final Map<String, Knock> knocks = new LinkedHashMap<>();
        final Map<Conferences.Invitation, String> callIds = new LinkedHashMap<>();
        final Map<WebSocket, Subscriber> subscribers = new LinkedHashMap<>();
        String controller;
        String displaying = "";
        JSONObject bgm;
        boolean music;
        JsonNode confDoc, membersDoc, sharingsDoc;
        int confVersion, membersVersion, sharingsVersion;

        Room(Conferences.Conference conference) {
            this.conference = conference;
            this.controller = conference.owner.userId;
        }

        List<Device> devicesOf(String userId) {
            List<Device> out = new ArrayList<>();
            for (Device d : devices.values()) if (d.userId.equals(userId)) out.add(d);
            return out;
        }
    }

    private static final Map<StubServer, ConfControlApi> ALL = new WeakHashMap<>();
    private static final String[][] MUSIC = {{"晨光", "morning.mp3"}, {"轻松时刻", "relax.mp3"}, {"咖啡馆", "cafe.mp3"}};

    private final StubServer server;
    private final State state;
    private final Conferences conferences;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private ConferenceSocketServer socketServer;
    private long nextId = 1;

    private ConfControlApi(StubServer server) {
        this.server = server;
        this.state = server.state();
        this.conferences = Conferences.of(server);
    }

    /** The live rooms of a server (made at the first call). */
    public static ConfControlApi of(StubServer server) {
        synchronized (ALL) {
            return ALL.computeIfAbsent(server, ConfControlApi::new);
        }
    }

    void register(Router r) {
        r.get("/confcontrol/conferences/{c}/resources", this::resources);
        r.get("/confcontrol/V1/conferences/{c}", this::conferenceDocument);
        r.get("/confcontrol/V1/conferences/{c}/sharings", this::sharingsDocument);
        r.get("/v1/conferences/{c}/members", this::members);
        r.delete("/confcontrol/conferences/{c}", this::end);
        r.post("/confcontrol/conferences/{c}/video", this::startVideo);
        r.delete("/confcontrol/conferences/{c}/video/{id}", this::stopVideo);
        r.post("/confcontrol/conferences/{c}/displaying/{docId}", this::display);
        r.delete("/confcontrol/conferences/{c}/displaying", req -> hostChange(req, room -> room.displaying = ""));
        r.post("/confcontrol/conferences/{c}/Record", req -> hostChange(req, room -> room.conference.status |= 1));
        r.delete("/confcontrol/conferences/{c}/Record", req -> hostChange(req, room -> room.conference.status &= ~1));
        r.post("/confcontrol/conferences/{c}/Lock", req -> hostChange(req, room -> room.conference.status |= 2));
        r.delete("/confcontrol/conferences/{c}/Lock", req -> hostChange(req, room -> room.conference.status &= ~2));
        r.post("/confcontrol/conferences/{c}/MuteAll", req -> hostChange(req, this::muteAll));
        r.delete("/confcontrol/conferences/{c}/MuteAll", req -> hostChange(req, this::unmuteAll));
        r.post("/confcontrol/conferences/{c}/Music", this::playMusic);
        r.delete("/confcontrol/conferences/{c}/music", req -> hostChange(req, room -> room.music = false));
        r.post("/confcontrol/conferences/{c}/controller/{userId}", this::grantController);
        r.delete("/confcontrol/conferences/{c}/controller", req -> hostChange(req, room -> room.controller = room.conference.owner.userId));
        r.post("/confcontrol/conferences/{c}/users/{userId}/floor/grant", req -> floorAnswer(req, true));
        r.post("/confcontrol/conferences/{c}/users/{userId}/floor/reject", req -> floorAnswer(req, false));
        r.post("/confcontrol/conferences/{c}/users/{userId}/floor", req -> hand(req, true));
        r.delete("/confcontrol/conferences/{c}/users/{userId}/floor", req -> hand(req, false));
        r.post("/confcontrol/conferences/{c}/users/{userId}/Mute", req -> mute(req, true));
        r.delete("/confcontrol/conferences/{c}/users/{userId}/Mute", req -> mute(req, false));
        r.delete("/confcontrol/conferences/{c}/users/{userId}/invitation", this::dismiss);
        r.delete("/confcontrol/conferences/{c}/users/{userId}/devices/{uuid}", this::leaveDevice);
        r.post("/confcontrol/conferences/{c}/users/{userId}/devices/{uuid}/network/{n}", this::network);
        r.post("/confcontrol/conferences/{c}/users/{userId}/devices/{uuid}/interruption", req -> interruption(req, true));
        r.delete("/confcontrol/conferences/{c}/users/{userId}/devices/{uuid}/interruption", req -> interruption(req, false));
        r.post("/confcontrol/conferences/{c}/sharings", this::share);
        r.delete("/confcontrol/V1/conferences/{c}/sharings/{docId}", this::unshare);
        r.post("/confcontrol/conferences/{c}/sharings/{index}/locate/{page}", this::locate);
        r.post("/confcontrol/conferences/{c}/messages", this::sendMessage);
        r.delete("/confcontrol/conferences/{c}/messages/{msgid}", this::recall);
        r.post("/V1/conferences/{c}/invitees", this::callInvitees);
        r.delete("/conferences/{c}/invitation/{id}", this::cancelCall);
        r.get("/conferences/{c}/knocks", this::knocks);
        r.post("/conferences/{c}/knock/{knockId}", this::answerKnock);
        r.post("/v1/confrooms/{id}/knock", this::knock);
        r.get("/v1/confrooms/{id}/knock/{knockId}", this::knockState);
        r.get("/conferences/{c}/music", this::musicList);
        r.get("/conferences/{c}/getsocialshareinfo", this::socialShare);
        r.get("/share/logo.png", this::shareLogo);
    }

    private interface Change {
        void apply(Room room) throws Exception;
    }

    // ---- rooms and their documents

    /** The websocket's address, the login's hosts.wsserver (the socket server starts at the first call). */
    public synchronized String wsUrl() {
        if (socketServer == null) {
            socketServer = ConferenceSocketServer.start(this);
            Thread watcher = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (state) {
                        for (Room room : new ArrayList<>(rooms.values())) sync(room);
                    }
                }
            }, "live-room-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
        return "ws://127.0.0.1:" + socketServer.getPort() + "/";
    }

    State state() {
        return state;
    }

    private Room roomOf(Conferences.Conference c) {
        synchronized (state) {
            Room room = rooms.get(c.id);
            if (room == null) {
                room = new Room(c);
                rooms.put(c.id, room);
                sync(room);
            }
            return room;
        }
    }

    /** The conference of the path as a live room: it exists, is not over, and the user may be in it. */
    private Room live(Req req, Account a) {
        Conferences.Conference c = conferences.get(req.param("c"));
        if (c == null || c.hiddenFor.contains(a.userId)) throw ApiError.code(ApiError.NOT_FOUND, "会议不存在");
        if (c.isOver()) throw ApiError.code(ApiError.NOT_FOUND, "会议已结束");
        Room room = roomOf(c);
        if (room.removed.contains(a.userId)) throw ApiError.code(REFUSED, "您已被请出会议");
        return room;
    }

    private static boolean isHost(Room room, Account a) {
        return a == room.conference.owner || a.userId.equals(room.controller);
    }

    private Room hostRoom(Req req) {
        Account a = req.user();
        Room room = live(req, a);
        if (!isHost(room, a)) throw ApiError.code(NOT_ALLOWED, "只有主持人可以这样做");
        return room;
    }

    private Reply hostChange(Req req, Change change) throws Exception {
        Room room = hostRoom(req);
        change.apply(room);
        sync(room);
        return Reply.ok();
    }

    private JSONObject conferenceJson(Room room) throws JSONException {
        Conferences.Conference c = room.conference;
        JSONObject o = c.json();
        o.put("status", c.status | (room.music && room.bgm != null ? STATUS_MUSIC : 0));
        o.put("controller", room.controller);
        o.put("displaying", room.displaying);
        o.put("video", new JSONArray(room.videos));
        if (room.bgm != null) o.put("bgm", room.bgm);
        return o;
    }

    private JSONArray membersJson(Room room) throws JSONException {
        Conferences.Conference c = room.conference;
        JSONArray out = new JSONArray();
        for (Conferences.Member m : c.members.values()) {
            JSONObject o = conferences.memberJson(c, m);
            o.put("status", (m.userId.equals(room.controller) ? MEMBER_MODERATOR : 0) | (room.hands.contains(m.userId) ? MEMBER_HAND : 0));
            JSONArray devices = new JSONArray();
            if (m.isUser()) {
                for (Device d : room.devicesOf(m.userId)) devices.put(d.json());
            }
            // Invitations called from the room ring at the invitee as a device of their own until answered.
            for (Conferences.Invitation i : conferences.invitations()) {
                if (i.conference != c || !i.invitee.userId.equals(m.userId)) continue;
                boolean ringing = "ringing".equals(i.state);
                if (!ringing && !"rejected".equals(i.state)) continue;
                if (!room.devicesOf(m.userId).isEmpty()) continue;
                devices.put(new JSONObject().put("uuid", "call-" + callId(room, i)).put("type", 1)
                        .put("status", 0).put("callstate", ringing ? 1 : 3).put("sipstatus", ringing ? 180 : 603)
                        .put("network", 0).put("reason", ringing ? "" : "拒听").put("callid", callId(room, i)));
            }
            o.put("device", devices);
            out.put(o);
        }
        return out;
    }

    private String callId(Room room, Conferences.Invitation i) {
        String id = room.callIds.get(i);
        if (id == null) {
            id = "inv" + (nextId++);
            room.callIds.put(i, id);
        }
        return id;
    }

    /** Rebuilds the room's documents; each that changed goes up one version and its patch goes to the subscribers. */
    Room sync(Room room) {
        synchronized (state) {
            try {
                JsonNode conf = mapper.readTree(conferenceJson(room).toString());
                JsonNode members = mapper.readTree(membersJson(room).toString());
                JsonNode sharings = mapper.readTree(new JSONArray(room.conference.sharings).toString());
                String base = "/conferences/" + room.conference.id;
                if (room.confDoc == null || !room.confDoc.equals(conf)) {
                    notify(room, base, room.confDoc, conf, ++room.confVersion);
                    room.confDoc = conf;
                }
                if (room.membersDoc == null || !room.membersDoc.equals(members)) {
                    notify(room, base + "/members", room.membersDoc, members, ++room.membersVersion);
                    room.membersDoc = members;
                }
                if (room.sharingsDoc == null || !room.sharingsDoc.equals(sharings)) {
                    notify(room, base + "/sharings", room.sharingsDoc, sharings, ++room.sharingsVersion);
                    room.sharingsDoc = sharings;
                }
            } catch (Exception e) {
                state.log("live room " + room.conference.id + ": " + e);
            }
            return room;
        }
    }

    private void notify(Room room, String channel, JsonNode before, JsonNode after, int version) throws JSONException {
        if (before == null) return;
        JSONObject frame = new JSONObject().put("action", "notify").put("channel", channel).put("etag", version)
                .put("data", new JSONArray(JsonDiff.asJson(before, after).toString()));
        send(room, frame.toString());
    }

    private void send(Room room, String frame) {
        for (WebSocket ws : room.subscribers.keySet()) {
            if (ws.isOpen()) ws.send(frame);
        }
    }

    private void pushMessage(Room room, JSONObject message) {
        try {
            send(room, new JSONObject().put("action", "pushmsg").put("channel", "/conferences/" + room.conference.id)
                    .put("data", message).toString());
        } catch (JSONException ignored) {
        }
    }

    private JSONObject versioned(int version, JsonNode doc) throws JSONException {
        Object data = doc.isArray() ? new JSONArray(doc.toString()) : new JSONObject(doc.toString());
        return new JSONObject().put("version", version).put("data", data);
    }

    /** A user enters: a member, or anyone while the room is not locked (then made a member). */
    private void admit(Room room, Account a) {
        Conferences.Conference c = room.conference;
        if (c.member(a.userId) == null) {
            if ((c.status & 2) != 0) throw ApiError.code(REFUSED, "会议已锁定，请敲门申请加入");
            conferences.invite(c, a.userId, a.nickname, a.mobile, false).schedState = Conferences.ACCEPTED;
        }
    }

    // ---- the websocket (ConferenceSocketServer)

    /** subscribe {userid, uuid}: the device enters the room; returns the etags, or null when refused. */
    JSONObject subscribe(WebSocket ws, String confId, String userId, String uuid) throws JSONException {
        synchronized (state) {
            Conferences.Conference c = conferences.get(confId);
            Account a = state.byUserId(userId);
            if (c == null || c.isOver() || a == null || uuid == null || uuid.isEmpty()) return null;
            // The socket carries no cookie: the device must be one the user is logged in on.
            if (!state.hasSession(userId, uuid)) return null;
            Room room = roomOf(c);
            if (room.removed.contains(userId)) return null;
            try {
                admit(room, a);
            } catch (ApiError e) {
                return null;
            }
            room.subscribers.put(ws, new Subscriber(userId, uuid));
            if (!room.devices.containsKey(uuid)) {
                room.devices.put(uuid, new Device(userId, uuid));
                Conferences.Member m = c.member(userId);
                m.joined = true;
                m.enterTime = Conferences.now();
                m.updateTime = m.enterTime;
                if (c.isScheduled() && c.state == Conferences.OPEN) c.state = Conferences.RUNNING;
                state.log("live " + confId + ": device " + uuid + " of " + userId + " entered");
            }
            sync(room);
            return new JSONObject().put("conference", room.confVersion).put("members", room.membersVersion)
                    .put("sharings", room.sharingsVersion);
        }
    }

    /** unsubscribe, or the socket closed: the device leaves the room. */
    void unsubscribe(WebSocket ws, String confId) {
        synchronized (state) {
            for (Room room : rooms.values()) {
                if (confId != null && !confId.equals(room.conference.id)) continue;
                Subscriber s = room.subscribers.remove(ws);
                if (s != null) {
                    leave(room, s.userId, s.uuid);
                    sync(room);
                }
            }
        }
    }

    private void leave(Room room, String userId, String uuid) {
        Device d = room.devices.remove(uuid);
        if (d == null) return;
        if (room.devicesOf(userId).isEmpty()) {
            Conferences.Member m = room.conference.member(userId);
            if (m != null) {
                m.joined = false;
                m.leaveTime = Conferences.now();
                m.updateTime = m.leaveTime;
            }
            room.hands.remove(userId);
        }
        state.log("live " + room.conference.id + ": device " + uuid + " of " + userId + " left");
    }

    // ---- documents

    /** {confdoc, sharings, members}, each {version, data}: what joinConference fetches first. */
    private Reply resources(Req req) throws Exception {
        Account a = req.user();
        Room room = live(req, a);
        admit(room, a);
        sync(room);
        return Reply.json(new JSONObject()
                .put("confdoc", versioned(room.confVersion, room.confDoc))
                .put("sharings", versioned(room.sharingsVersion, room.sharingsDoc))
                .put("members", versioned(room.membersVersion, room.membersDoc)));
    }

    /** The conference document, versioned (X-Ver-None-Match): {version, data} or {code: 304, version}. */
    private Reply conferenceDocument(Req req) throws Exception {
        Room room = sync(live(req, req.user()));
        return Reply.versioned(req, room.confVersion, new JSONObject(room.confDoc.toString()));
    }

    /** The sharings document, versioned. */
    private Reply sharingsDocument(Req req) throws Exception {
        Room room = sync(live(req, req.user()));
        return Reply.versioned(req, room.sharingsVersion, new JSONArray(room.sharingsDoc.toString()));
    }

    /**
     * The members document. The live session asks with X-Ver-None-Match (versioned); without it this is the
     * plain list of ConferencesApi (?joined=true: those in the conference, or of an ended one those who took part).
     */
    private Reply members(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conferences.get(req.param("c"));
        if (c == null || c.hiddenFor.contains(a.userId)) throw ApiError.code(ApiError.NOT_FOUND, "会议不存在");
        if (req.header("X-Ver-None-Match") != null) {
            Room room = sync(roomOf(c));
            return Reply.versioned(req, room.membersVersion, new JSONArray(room.membersDoc.toString()));
        }
        boolean joinedOnly = "true".equals(req.query("joined"));
        JSONArray out = new JSONArray();
        for (Conferences.Member m : c.members.values()) {
            if (!joinedOnly || RoomsApi.present(c, m)) out.put(conferences.memberJson(c, m));
        }
        return Reply.versioned(req, (int) (c.updateTime % Integer.MAX_VALUE), out);
    }

    // ---- host controls

    /** The host ends the conference for everyone. */
    private Reply end(Req req) {
        Room room = hostRoom(req);
        conferences.end(room.conference);
        room.devices.clear();
        room.hands.clear();
        room.videos.clear();
        room.displaying = "";
        room.music = false;
        sync(room);
        return Reply.ok();
    }

    private void muteAll(Room room) {
        room.conference.status |= 4;
        for (Device d : room.devices.values()) {
            if (!isHost(room, state.byUserId(d.userId))) d.status |= DEVICE_MUTED;
        }
    }

    private void unmuteAll(Room room) {
        room.conference.status &= ~4;
        for (Device d : room.devices.values()) d.status &= ~DEVICE_MUTED;
    }

    /** {name, url}: the conference plays this music to everyone. */
    private Reply playMusic(Req req) throws Exception {
        Room room = hostRoom(req);
        JSONObject b = req.json();
        room.bgm = new JSONObject().put("name", need(b, "name")).put("music", need(b, "url"));
        room.music = true;
        sync(room);
        return Reply.ok();
    }

    private Reply grantController(Req req) {
        Room room = hostRoom(req);
        Conferences.Member m = room.conference.member(req.param("userId"));
        if (m == null || !m.isUser()) throw ApiError.code(ApiError.NOT_FOUND, "该成员不在会议中");
        room.controller = m.userId;
        sync(room);
        return Reply.ok();
    }

    /**
     * The host grants the floor (the member's devices are unmuted) or refuses it; the hand goes down and the
     * chat shows the answer (an "applyfloor" event of the member, status 3 granted or 2 refused).
     */
    private Reply floorAnswer(Req req, boolean grant) throws Exception {
        Room room = hostRoom(req);
        String userId = req.param("userId");
        if (!room.hands.remove(userId)) throw ApiError.code(ApiError.NOT_FOUND, "该成员没有举手");
        if (grant) {
            for (Device d : room.devicesOf(userId)) d.status &= ~DEVICE_MUTED;
        }
        pushMessage(room, conferences.addMessage(room.conference, state.byUserId(userId), "event",
                new JSONObject().put("type", "applyfloor").put("status", grant ? 3 : 2)));
        sync(room);
        return Reply.ok();
    }

    /** A member raises or lowers a hand; the room's chat shows it (an "applyfloor" event, status 1 or 0). */
    private Reply hand(Req req, boolean up) throws Exception {
        Account a = req.user();
        Room room = live(req, a);
        if (!a.userId.equals(req.param("userId"))) throw ApiError.code(NOT_ALLOWED, "只能为自己举手");
        if (room.devicesOf(a.userId).isEmpty()) throw ApiError.code(NOT_ALLOWED, "您不在会议中");
        boolean changed = up ? room.hands.add(a.userId) : room.hands.remove(a.userId);
        if (changed) {
            JSONObject m = conferences.addMessage(room.conference, a, "event",
                    new JSONObject().put("type", "applyfloor").put("status", up ? 1 : 0));
            pushMessage(room, m);
        }
        sync(room);
        return Reply.ok();
    }

    private Reply mute(Req req, boolean muted) {
        Room room = hostRoom(req);
        List<Device> devices = room.devicesOf(req.param("userId"));
        if (devices.isEmpty()) throw ApiError.code(ApiError.NOT_FOUND, "该成员不在会议中");
        for (Device d : devices) d.status = muted ? d.status | DEVICE_MUTED : d.status & ~DEVICE_MUTED;
        sync(room);
        return Reply.ok();
    }

    /** ?kick=true: the host removes a member (their devices hang up and they may not come back); false: stops calling them. */
    private Reply dismiss(Req req) {
        Room room = hostRoom(req);
        String userId = req.param("userId");
        Conferences.Conference c = room.conference;
        Conferences.Member m = c.member(userId);
        if (m == null) throw ApiError.code(ApiError.NOT_FOUND, "该成员不在会议中");
        if (userId.equals(c.owner.userId)) throw ApiError.code(NOT_ALLOWED, "不能移除会议发起人");
        for (Conferences.Invitation i : conferences.invitations()) {
            if (i.conference == c && i.invitee.userId.equals(userId) && "ringing".equals(i.state)) i.state = "cancelled";
        }
        if ("true".equals(req.query("kick"))) {
            for (Device d : room.devicesOf(userId)) d.status |= DEVICE_HUNG_UP;
            room.devices.values().removeIf(d -> d.userId.equals(userId));
            room.hands.remove(userId);
            room.removed.add(userId);
            conferences.remove(c, m);
            if (userId.equals(room.controller)) room.controller = c.owner.userId;
        }
        sync(room);
        return Reply.ok();
    }

    // ---- devices

    private Device ownDevice(Req req, Room room, Account a) {
        if (!a.userId.equals(req.param("userId"))) throw ApiError.code(NOT_ALLOWED, "只能操作自己的设备");
        Device d = room.devices.get(req.param("uuid"));
        if (d == null || !d.userId.equals(a.userId)) throw ApiError.code(ApiError.NOT_FOUND, "设备不在会议中");
        return d;
    }

    /** The device leaves (after the app hung up). A device already gone is fine. */
    private Reply leaveDevice(Req req) {
        Account a = req.user();
        Conferences.Conference c = conferences.get(req.param("c"));
        if (c == null) throw ApiError.code(ApiError.NOT_FOUND, "会议不存在");
        if (!a.userId.equals(req.param("userId"))) throw ApiError.code(NOT_ALLOWED, "只能操作自己的设备");
        Room room = roomOf(c);
        Device d = room.devices.get(req.param("uuid"));
        if (d != null && d.userId.equals(a.userId)) leave(room, a.userId, d.uuid);
        sync(room);
        return Reply.ok();
    }

    /** The device reports its network while in the call: it is connected. */
    private Reply network(Req req) {
        Account a = req.user();
        Room room = live(req, a);
        Device d = ownDevice(req, room, a);
        try {
            d.network = Integer.parseInt(req.param("n"));
        } catch (NumberFormatException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: network");
        }
        d.callstate = 2;
        sync(room);
        return Reply.ok();
    }

    private Reply interruption(Req req, boolean on) {
        Account a = req.user();
        Room room = live(req, a);
        Device d = ownDevice(req, room, a);
        d.status = on ? d.status | DEVICE_INTERRUPTED : d.status & ~DEVICE_INTERRUPTED;
        sync(room);
        return Reply.ok();
    }

    // ---- sharing

    private Reply display(Req req) {
        Room room = hostRoom(req);
        String docId = req.param("docId");
        boolean found = false;
        for (JSONObject s : room.conference.sharings) found |= docId.equals(s.optString("docId"));
        if (!found) throw ApiError.code(ApiError.NOT_FOUND, "共享文件不存在");
        room.displaying = docId;
        sync(room);
        return Reply.ok();
    }

    /** A file shared into the conference (SharingFile.buildJson); it is ready to show at once. */
    private Reply share(Req req) throws Exception {
        Account a = req.user();
        Room room = live(req, a);
        if (room.devicesOf(a.userId).isEmpty() && !isHost(room, a)) throw ApiError.code(NOT_ALLOWED, "您不在会议中");
        JSONObject b = req.json();
        String docId = need(b, "docId");
        for (JSONObject s : room.conference.sharings) {
            if (docId.equals(s.optString("docId"))) throw ApiError.code(ApiError.TAKEN, "该文件已共享");
        }
        b.put("fileStatus", 1).put("confId", room.conference.id).put("fileOwner", a.userId).put("ownerName", a.nickname);
        if (b.optInt("currentPage") < 1) b.put("currentPage", 1);
        room.conference.sharings.add(b);
        sync(room);
        return Reply.ok();
    }

    private Reply unshare(Req req) {
        Account a = req.user();
        Room room = live(req, a);
        String docId = req.param("docId");
        Iterator<JSONObject> it = room.conference.sharings.iterator();
        while (it.hasNext()) {
            JSONObject s = it.next();
            if (!docId.equals(s.optString("docId"))) continue;
            if (!isHost(room, a) && !a.userId.equals(s.optString("fileOwner"))) throw ApiError.code(NOT_ALLOWED, "只能移除自己共享的文件");
            it.remove();
            if (docId.equals(room.displaying)) room.displaying = "";
            sync(room);
            return Reply.ok();
        }
        throw ApiError.code(ApiError.NOT_FOUND, "共享文件不存在");
    }

    /** Turns the page of the index-th shared file (pages count from 1). */
    private Reply locate(Req req) throws Exception {
        Room room = hostRoom(req);
        int index, page;
        try {
            index = Integer.parseInt(req.param("index"));
            page = Integer.parseInt(req.param("page"));
        } catch (NumberFormatException e) {
            throw ApiError.code(ApiError.BAD_PARAMS, "参数错误");
        }
        List<JSONObject> sharings = room.conference.sharings;
        if (index < 0 || index >= sharings.size()) throw ApiError.code(ApiError.NOT_FOUND, "共享文件不存在");
        JSONObject s = sharings.get(index);
        int pages = s.optInt("filePages");
        if (page < 1 || (pages > 0 && page > pages)) throw ApiError.code(ApiError.BAD_PARAMS, "页码超出范围");
        s.put("currentPage", page);
        sync(room);
        return Reply.ok();
    }

    private Reply startVideo(Req req) throws Exception {
        Account a = req.user();
        Room room = live(req, a);
        JSONObject b = req.json();
        String id = need(b, "id");
        String type = need(b, "type");
        if (!type.equals("camera") && !type.equals("screen")) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: type");
        if (room.devicesOf(a.userId).isEmpty()) throw ApiError.code(NOT_ALLOWED, "您不在会议中");
        room.videos.removeIf(v -> id.equals(v.optString("id")));
        room.videos.add(new JSONObject().put("id", id).put("type", type).put("url", b.optString("url"))
                .put("region", b.optString("region", "main")).put("title", a.nickname));
        sync(room);
        return Reply.ok();
    }

    private Reply stopVideo(Req req) {
        Account a = req.user();
        Room room = live(req, a);
        room.videos.removeIf(v -> req.param("id").equals(v.optString("id"))
                && (isHost(room, a) || a.userId.equals(v.optString("url"))));
        sync(room);
        return Reply.ok();
    }

    // ---- chat

    /** {from, to, type, data} from the room's chat -> {msgid}; everyone in the room gets it (pushmsg). */
    private Reply sendMessage(Req req) throws Exception {
        Account a = req.user();
        Room room = live(req, a);
        JSONObject b = req.json();
        if (!a.userId.equals(need(b, "from"))) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: from");
        if (!("/conference/" + room.conference.id).equals(need(b, "to"))) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: to");
        String type = need(b, "type");
        JSONObject data = b.optJSONObject("data");
        if (data == null) throw ApiError.missing("data");
        if (type.equals("txt") && data.optString("msg").trim().isEmpty()) throw ApiError.missing("msg");
        if (type.equals("img") && data.optString("filename").isEmpty()) throw ApiError.missing("filename");
        if (room.conference.member(a.userId) == null) throw ApiError.code(NOT_ALLOWED, "您不是该会议的成员");
        JSONObject m = conferences.addMessage(room.conference, a, type, data);
        pushMessage(room, m);
        return Reply.json(new JSONObject().put("msgid", m.optString("msgid")));
    }

    /** Recalls a message (?userId= the one asking): its sender, or the host. Everyone gets a "repeal" event. */
    private Reply recall(Req req) throws Exception {
        Account a = req.user();
        Room room = live(req, a);
        if (!a.userId.equals(req.query("userId"))) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: userId");
        String msgid = req.param("msgid");
        Iterator<JSONObject> it = room.conference.messages.iterator();
        while (it.hasNext()) {
            JSONObject m = it.next();
            if (!msgid.equals(m.optString("msgid"))) continue;
            if (!a.userId.equals(m.optString("from")) && !isHost(room, a)) throw ApiError.code(NOT_ALLOWED, "只能撤回自己的消息");
            it.remove();
            JSONObject repeal = new JSONObject().put("msgid", "r" + msgid).put("from", a.userId)
                    .put("to", "/conference/" + room.conference.id).put("type", "event").put("timestamp", Conferences.now())
                    .put("data", new JSONObject().put("type", "repeal").put("msgid", msgid).put("status", 1))
                    .put("fromuser", new JSONObject().put("id", a.userId).put("nickname", a.nickname).put("avatar", a.avatar));
            pushMessage(room, repeal);
            return Reply.ok();
        }
        throw ApiError.code(ApiError.NOT_FOUND, "消息不存在");
    }

    // ---- calling people from the room

    /** {sipno, phones: InviteList, pstn} -> one {inviteid} or {reason} for each: accounts are called (their phones ring). */
    private Reply callInvitees(Req req) throws Exception {
        Account a = req.user();
        Room room = live(req, a);
        if (room.conference.member(a.userId) == null) throw ApiError.code(NOT_ALLOWED, "您不是该会议的成员");
        JSONObject b = req.json();
        if (!a.sipAccount.equals(need(b, "sipno"))) throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: sipno");
        JSONArray phones = b.optJSONArray("phones");
        if (phones == null || phones.length() == 0) throw ApiError.missing("phones");
        JSONArray out = new JSONArray();
        for (int k = 0; k < phones.length(); k++) {
            JSONObject p = phones.getJSONObject(k);
            String userId = p.optString("userId");
            Account invitee = !userId.isEmpty() ? state.byUserId(userId) : state.byMobile(p.optString("phone"));
            if (invitee == null) {
                out.put(new JSONObject().put("reason", "号码未注册，无法呼叫"));
                continue;
            }
            if (room.removed.remove(invitee.userId)) state.log("live " + room.conference.id + ": " + invitee.userId + " invited back");
            Conferences.Member m = room.conference.member(invitee.userId);
            if (m == null) m = conferences.invite(room.conference, invitee.userId, invitee.nickname, invitee.mobile, true);
            Conferences.Invitation i = conferences.ring(room.conference, a, invitee);
            out.put(new JSONObject().put("inviteid", callId(room, i)).put("userId", m.userId));
        }
        sync(room);
        return Reply.json(out);
    }

    /**
     * Cancels a call made from the room (the id is the ringing device's callid). Any other id is ConferencesApi's
     * "the invitee has read the invitation".
     */
    private Reply cancelCall(Req req) {
        Account a = req.user();
        Conferences.Conference c = conferences.get(req.param("c"));
        if (c == null || c.hiddenFor.contains(a.userId)) throw ApiError.code(ApiError.NOT_FOUND, "会议不存在");
        Room room = rooms.get(c.id);
        String id = req.param("id");
        if (room != null) {
            for (Map.Entry<Conferences.Invitation, String> e : room.callIds.entrySet()) {
                if (!e.getValue().equals(id)) continue;
                Conferences.Invitation i = e.getKey();
                if (!isHost(room, a) && i.inviter != a) throw ApiError.code(NOT_ALLOWED, "只能取消自己发起的呼叫");
                if (!"ringing".equals(i.state)) throw ApiError.code(NOT_ALLOWED, "呼叫已结束");
                i.state = "cancelled";
                sync(room);
                return Reply.ok();
            }
        }
        Conferences.Member me = c.member(id);
        if (me == null || !a.userId.equals(id)) throw ApiError.code(ApiError.NOT_FOUND, "邀请不存在");
        if (me.schedState == Conferences.UNREAD) me.schedState = Conferences.READ;
        return Reply.ok();
    }

    // ---- knocks at a locked room

    /** {userId, msg} at a room: let in at once when the room's conference admits the user, else a knock the host answers. */
    private Reply knock(Req req) throws Exception {
        Account a = req.user();
        JSONObject b = req.json();
        Conferences.Conference c = conferences.liveIn(req.param("id"));
        if (c == null) throw ApiError.code(ApiError.NOT_FOUND, "该会议室当前没有进行中的会议");
        Room room = roomOf(c);
        if (room.removed.contains(a.userId)) throw ApiError.code(REFUSED, "您已被请出会议");
        if ((c.status & 2) == 0 || c.member(a.userId) != null) {
            return Reply.json(new JSONObject().put("knockId", "").put("state", 1).put("confid", c.id));
        }
        Knock k = new Knock("k" + (nextId++), a, b.optString("msg"));
        room.knocks.put(k.knockId, k);
        JSONObject m = new JSONObject().put("msgid", "").put("from", a.userId).put("to", "/conference/" + c.id)
                .put("type", "event").put("timestamp", k.time)
                .put("data", new JSONObject().put("type", "knock").put("knockId", k.knockId).put("msg", k.msg).put("knockState", 0))
                .put("fromuser", new JSONObject().put("id", a.userId).put("nickname", a.nickname).put("avatar", a.avatar));
        pushMessage(room, m);
        return Reply.json(new JSONObject().put("knockId", k.knockId).put("state", 0).put("confid", c.id));
    }

    private Reply knockState(Req req) throws Exception {
        Account a = req.user();
        for (Room room : rooms.values()) {
            Knock k = room.knocks.get(req.param("knockId"));
            if (k != null && k.account == a) {
                return Reply.json(new JSONObject().put("state", k.state).put("confid", room.conference.id).put("msg", k.reply));
            }
        }
        throw ApiError.code(ApiError.NOT_FOUND, "敲门记录不存在");
    }

    /** The knocks waiting for the host: {data: [KnockRecord]}, the newest 20. */
    private Reply knocks(Req req) throws Exception {
        Room room = hostRoom(req);
        List<Knock> waiting = new ArrayList<>();
        for (Knock k : room.knocks.values()) if (k.state == 0) waiting.add(k);
        if (waiting.size() > 20) waiting = waiting.subList(waiting.size() - 20, waiting.size());
        JSONArray out = new JSONArray();
        for (Knock k : waiting) {
            out.put(new JSONObject().put("knockId", k.knockId).put("userId", k.account.userId)
                    .put("nickname", k.account.nickname).put("avatar", k.account.avatar).put("msg", k.msg)
                    .put("update_time", k.time));
        }
        return Reply.json(new JSONObject().put("data", out));
    }

    /** {action: accept|reject, msg}: an accepted knocker becomes a member and may enter the locked room. */
    private Reply answerKnock(Req req) throws Exception {
        Room room = hostRoom(req);
        Knock k = room.knocks.get(req.param("knockId"));
        if (k == null) throw ApiError.code(ApiError.NOT_FOUND, "敲门记录不存在");
        if (k.state != 0) throw ApiError.code(NOT_ALLOWED, "已处理");
        JSONObject b = req.json();
        String action = need(b, "action");
        if (action.equals("accept")) {
            k.state = 1;
            if (room.conference.member(k.account.userId) == null) {
                conferences.invite(room.conference, k.account.userId, k.account.nickname, k.account.mobile, false).schedState = Conferences.ACCEPTED;
            }
        } else if (action.equals("reject")) {
            k.state = 3;
        } else {
            throw ApiError.code(ApiError.BAD_PARAMS, "参数错误: action");
        }
        k.reply = b.optString("msg");
        sync(room);
        return Reply.ok();
    }

    // ---- music, sharing the live link

    /** The background music the host may play ([MusicInfo]). */
    private Reply musicList(Req req) throws Exception {
        live(req, req.user());
        JSONArray out = new JSONArray();
        for (String[] m : MUSIC) out.put(new JSONObject().put("name", m[0]).put("music", server.baseUrl() + "/music/" + m[1]));
        return Reply.json(out);
    }

    /**
     * ?type=live|invitation -> {title, subtitle, url, img}: what a WeChat share of the conference shows; its image
     * is the room's logo, or this server's plain share image when the room has none.
     */
    private Reply socialShare(Req req) throws Exception {
        Account a = req.user();
        Conferences.Conference c = conferences.get(req.param("c"));
        if (c == null || !c.involves(a)) throw ApiError.code(ApiError.NOT_FOUND, "会议不存在");
        String type = req.needQuery("type");
        String[] logo = RoomsApi.of(server).roomInfo(c.roomId);
        String url = type.equals("live") ? server.baseUrl() + "/player/conferences/" + c.id
                : server.baseUrl() + "/mobile/conferences/" + c.id;
        return Reply.json(new JSONObject()
                .put("title", c.subject)
                .put("subtitle", (type.equals("live") ? "正在直播：" : a.nickname + "邀请您参加会议：") + c.subject)
                .put("url", url)
                .put("img", logo != null && !logo[2].isEmpty() ? logo[2] : server.baseUrl() + "/share/logo.png"));
    }

    /** The plain image that shares of a conference without a room logo show: one colour, 200 x 200 (PNG). */
    private Reply shareLogo(Req req) throws Exception {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E, 0x88, 0xE5));
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ---- for tests (only strings cross: tests run in another class loader)

    /** The media bridge hears this user: their devices in the call are reported as active talkers. */
    public void speaking(String confId, String userId, int level) {
        synchronized (state) {
            Room room = rooms.get(confId);
            if (room == null) return;
            for (Device d : room.devicesOf(userId)) {
                if (d.callstate != 2) continue;
                try {
                    send(room, new JSONObject().put("action", "active-talkers-notify").put("channel", "/conferences/" + confId)
                            .put("data", new JSONObject().put("userid", userId).put("uuid", d.uuid).put("level", level)).toString());
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /** The live conference document, members or sharings ("conference", "members", "sharings") as JSON text. */
    public String document(String confId, String which) {
        synchronized (state) {
            Room room = rooms.get(confId);
            if (room == null) return null;
            sync(room);
            JsonNode doc = which.equals("members") ? room.membersDoc : which.equals("sharings") ? room.sharingsDoc : room.confDoc;
            return doc.toString();
        }
    }

    /** The conference's chat messages, oldest first, as JSON text. */
    public String messages(String confId) {
        synchronized (state) {
            Conferences.Conference c = conferences.get(confId);
            return c == null ? "[]" : new JSONArray(c.messages).toString();
        }
    }

    /** Its version. */
    public int version(String confId, String which) {
        synchronized (state) {
            Room room = rooms.get(confId);
            if (room == null) return -1;
            sync(room);
            return which.equals("members") ? room.membersVersion : which.equals("sharings") ? room.sharingsVersion : room.confVersion;
        }
    }

    /** The device uuids of a user in the live conference. */
    public List<String> devices(String confId, String userId) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            Room room = rooms.get(confId);
            if (room != null) for (Device d : room.devicesOf(userId)) out.add(d.uuid);
            return out;
        }
    }

    /** How many websockets are subscribed to the conference. */
    public int subscriberCount(String confId) {
        synchronized (state) {
            Room room = rooms.get(confId);
            return room == null ? 0 : room.subscribers.size();
        }
    }

    /** The knock ids waiting at the conference. */
    public List<String> pendingKnocks(String confId) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            Room room = rooms.get(confId);
            if (room != null) for (Knock k : room.knocks.values()) if (k.state == 0) out.add(k.knockId);
            return out;
        }
    }
}
