// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conferences of one server and their members, invitations and chat messages: the state behind
 * ConferencesApi (create, join, detail, invitees, schedule answers, SIP invitations, message history) and
 * whatever later serves the live room (/confcontrol, the websocket). One instance per StubServer, found with
 * {@link #of(StubServer)}; every method holds the server's State lock, the one the router holds while a
 * handler runs.
 *
 * Conference state ("state", read by ConferenceDetail and the detail screens): 1 open (an instant conference
 * not yet ended, or a scheduled one not yet started), 2 running (a scheduled conference that has started),
 * 3 ended, 4 cancelled. A member's schedule answer ("sched_state", read by Attendee and Guest): 0 unread,
 * 1 read, 2 will attend, 3 will not attend (with "reject_reason").
 */
public class Conferences {
    public static final int OPEN = 1, RUNNING = 2, ENDED = 3, CANCELLED = 4;
    public static final int UNREAD = 0, READ = 1, ACCEPTED = 2, REJECTED = 3;

    /** One invitee of a conference: a registered account (userId) or a phone number without one. */
    public static class Member {
        public final String userId;
        public String nickname;
        public final String phone;
        /** The server dials this member when the conference opens (DialinRequest's "dialin"). */
        public boolean dialin;
        public int schedState = UNREAD;
        public String rejectReason = "";
        /** Set while the member is in the live conference (the live room keeps it). */
        public boolean joined;
        public long enterTime, leaveTime;
        public long updateTime = now();

        Member(String userId, String nickname, String phone, boolean dialin) {
            this.userId = userId == null ? "" : userId;
            this.nickname = nickname == null ? "" : nickname;
            this.phone = phone == null ? "" : phone;
            this.dialin = dialin;
        }

        public boolean isUser() {
            return !userId.isEmpty();
        }
    }

    /** A SIP invitation ringing at one invitee ("/inviterinfo", invitation_accept/V1, invitation_reject). */
    public static class Invitation {
        public final Conference conference;
        public final Account inviter, invitee;
        /** What the invitee's SIP engine shows as the caller ("EXTRA_ON_INVITE_STRING_CALLER_ID"). */
        public final String callerId;
        /** "ringing", "accepted" or "rejected". */
        public String state = "ringing";

        Invitation(Conference conference, Account inviter, Account invitee) {
            this.conference = conference;
            this.inviter = inviter;
            this.invitee = invitee;
            this.callerId = inviter.sipAccount;
        }
    }

    public static class Conference {
        public final String id = UUID.randomUUID().toString();
        public final Account owner;
        public String subject, name, type, notice = "", summary = "";
        public int state = OPEN;
        /** Bits: 1 recording, 2 locked, 4 moderated (ConferenceDetail). */
        public int status;
        public int capacity;
        public final String password = Crypto.randomDigits(6);
        public final String moderatorPassword = Crypto.randomDigits(6);
        public final String roomId;
        public final long createTime = now();
        public long openTime = createTime, endTime, schedTime, duration;
        public long updateTime = createTime;
        public JSONArray agenda = new JSONArray();
        /** Members by userId, or by "phone:" + number for those without an account; the owner is one too. */
        public final Map<String, Member> members = new LinkedHashMap<>();
        /** Files shared in the conference, as SharingFile.fromJson reads them. */
        public final List<JSONObject> sharings = new ArrayList<>();
        /** Chat messages, oldest first, as Message2 reads them. */
        public final List<JSONObject> messages = new ArrayList<>();
        /** Users who deleted the conference from their own records (DELETE /conferences/{c}). */
        public final Set<String> hiddenFor = new LinkedHashSet<>();

        Conference(Account owner, String subject, String type) {
            this.owner = owner;
            this.subject = subject;
            this.name = subject;
            this.type = type;
            this.capacity = owner.roomCapacity;
            this.roomId = ownRoomId(owner);
        }

        public boolean isScheduled() {
            return "schedule".equals(type);
        }

        public boolean isOver() {
            return state == ENDED || state == CANCELLED;
        }

        public Member member(String userId) {
            return userId == null ? null : members.get(userId);
        }

        /** Owner or invitee. */
        public boolean involves(Account a) {
            return a == owner || members.containsKey(a.userId);
        }

        /** The conference as ConferenceDetail.parseFromJson reads it (times in seconds). */
        public JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("subject", subject);
                o.put("name", name);
                o.put("type", type);
                o.put("state", state);
                o.put("status", status);
                o.put("flags", 0);
                o.put("owner", owner.userId);
                o.put("ownername", owner.nickname);
                o.put("controller", owner.userId);
                o.put("capacity", capacity);
                o.put("password", password);
                o.put("moderator_password", moderatorPassword);
                o.put("roomId", roomId);
                o.put("roomname", roomId);
                o.put("opentime", openTime);
                o.put("end_time", endTime);
                o.put("updatetime", updateTime);
                o.put("notice", notice);
                o.put("summary", summary);
                if (schedTime > 0) o.put("schedtime", schedTime);
                if (duration > 0) o.put("duration", duration);
                o.put("members", members.size());
                o.put("invitees", members.size() - 1);
                o.put("agenda", agenda);
                o.put("record", new JSONArray());
                o.put("video", new JSONArray());
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    private static final Map<StubServer, Conferences> ALL = new WeakHashMap<>();

    private final StubServer server;
    private final State state;
    private final Map<String, Conference> conferences = new LinkedHashMap<>();
    private final List<Invitation> invitations = new ArrayList<>();
    private long nextMessageId = 1;

    private Conferences(StubServer server) {
        this.server = server;
        this.state = server.state();
    }

    /** The conferences of a server (made at the first call). */
    public static Conferences of(StubServer server) {
        synchronized (ALL) {
            return ALL.computeIfAbsent(server, Conferences::new);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** An account's own meeting room: named as its login reply's "roomname" (ListsApi makes rooms the same way). */
    public static String ownRoomId(Account a) {
        return a.userJson().optString("roomname");
    }

    // ---- conferences

    /** A new conference owned by an account, the owner its first member. */
    public Conference create(Account owner, String subject, String type) {
        synchronized (state) {
            Conference c = new Conference(owner, subject, type);
            Member self = new Member(owner.userId, owner.nickname, owner.mobile, false);
            self.schedState = ACCEPTED;
            c.members.put(owner.userId, self);
            conferences.put(c.id, c);
            state.log("conference created: " + c.id + " " + subject + " (" + type + ") by " + owner.userId);
            return c;
        }
    }

    public Conference get(String id) {
        synchronized (state) {
            return id == null ? null : conferences.get(id);
        }
    }

    public List<Conference> all() {
        synchronized (state) {
            return new ArrayList<>(conferences.values());
        }
    }

    /** The open or running conference held in a room, or null. */
    public Conference liveIn(String roomId) {
        synchronized (state) {
            Conference found = null;
            for (Conference c : conferences.values()) {
                if (c.roomId.equals(roomId) && !c.isOver() && !(c.isScheduled() && c.state == OPEN)) found = c;
            }
            return found;
        }
    }

    /** Ends a conference, as its host does from the live room. */
    public void end(Conference c) {
        synchronized (state) {
            c.state = ENDED;
            c.endTime = now();
            c.updateTime = c.endTime;
            for (Member m : c.members.values()) {
                if (m.joined) m.leaveTime = c.endTime;   // those still in the room leave as it ends
                m.joined = false;
            }
            for (Invitation i : invitations) {
                if (i.conference == c && "ringing".equals(i.state)) i.state = "rejected";
            }
            state.log("conference ended: " + c.id);
        }
    }

    /**
     * Adds an invitee or, when already invited, invites again: the answer is cleared. Accounts are found
     * by userId, else by phone. Returns the member.
     */
    public Member invite(Conference c, String userId, String nickname, String phone, boolean dialin) {
        synchronized (state) {
            Account a = userId != null && !userId.isEmpty() ? state.byUserId(userId) : state.byMobile(phone);
            if (userId != null && !userId.isEmpty() && a == null) throw ApiError.code(ApiError.NOT_FOUND, "用户不存在: " + userId);
            String key = a != null ? a.userId : "phone:" + phone;
            Member m = c.members.get(key);
            if (m == null) {
                m = a != null ? new Member(a.userId, a.nickname, a.mobile, dialin) : new Member("", nickname, phone, dialin);
                c.members.put(key, m);
            } else if (a == c.owner) {
                return m;
            }
            m.dialin = dialin;
            m.schedState = UNREAD;
            m.rejectReason = "";
            m.updateTime = now();
            c.updateTime = m.updateTime;
            return m;
        }
    }

    public void remove(Conference c, Member m) {
        synchronized (state) {
            c.members.values().remove(m);
            c.updateTime = now();
        }
    }

    /** A member's JSON as Attendee.fromJson and Guest read it. */
    public JSONObject memberJson(Conference c, Member m) {
        synchronized (state) {
            JSONObject o = new JSONObject();
            try {
                Account a = m.isUser() ? state.byUserId(m.userId) : null;
                o.put("userId", m.userId);
                o.put("nickname", a != null ? a.nickname : m.nickname);
                o.put("avatar", a != null ? a.avatar : "");
                o.put("textavatar", m.nickname.isEmpty() ? "" : m.nickname.substring(0, 1));
                o.put("department", a != null ? a.department : "");
                o.put("mobile", a != null ? a.mobile : m.phone);
                o.put("phone", m.phone);
                o.put("signup", a != null);
                o.put("invited", a != c.owner);
                o.put("speaker", false);
                o.put("sched_state", m.schedState);
                o.put("reject_reason", m.rejectReason);
                o.put("message", m.rejectReason);
                o.put("status", a == c.owner ? 8 : 0);
                o.put("state", m.joined ? 1 : 0);
                o.put("type", a != null ? "user" : "phone");
                o.put("enter_time", m.enterTime);
                o.put("leave_time", m.leaveTime);
                o.put("updatetime", m.updateTime);
                o.put("device", new JSONArray());
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    // ---- SIP invitations

    /** Rings an invitee from an inviter (the conference server's SIP call); the invitee's engine shows callerId. */
    public Invitation ring(Conference c, Account inviter, Account invitee) {
        synchronized (state) {
            Invitation i = new Invitation(c, inviter, invitee);
            invitations.add(i);
            state.log("SIP invite to " + invitee.sipAccount + " from " + i.callerId + " for " + c.id);
            return i;
        }
    }

    /** The latest invitation still ringing at an invitee from a caller, or null. */
    public Invitation ringing(Account invitee, String callerId) {
        synchronized (state) {
            for (int k = invitations.size() - 1; k >= 0; k--) {
                Invitation i = invitations.get(k);
                if (i.invitee == invitee && i.callerId.equals(callerId) && "ringing".equals(i.state)) return i;
            }
            return null;
        }
    }

    /** The latest invitation of an invitee to a conference from an inviter, whatever its state, or null. */
    public Invitation invitation(Conference c, Account invitee, Account inviter) {
        synchronized (state) {
            for (int k = invitations.size() - 1; k >= 0; k--) {
                Invitation i = invitations.get(k);
                if (i.conference == c && i.invitee == invitee && i.inviter == inviter) return i;
            }
            return null;
        }
    }

    public List<Invitation> invitations() {
        synchronized (state) {
            return Collections.unmodifiableList(new ArrayList<>(invitations));
        }
    }

    // ---- files

    /**
     * Shares a file in the conference, as SharingFile.fromJson reads it: a net-disk document (its link as the disk's
     * list gives it, "url"), or, with d null, a bare link named by its last part. Tests run in another class loader:
     * nothing of org.json crosses.
     */
    public void share(Conference c, Account by, DocumentsApi.Document d, String link) {
        String fileName = d != null ? d.name : link.substring(link.lastIndexOf('/') + 1);
        JSONObject s = new JSONObject();
        try {
            s.put("docId", d == null ? "" : d.docId)
                    .put("fileName", fileName)
                    .put("fileType", d != null ? d.type : fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "")
                    .put("fileUrl", d == null ? link : server.baseUrl() + "/documents/" + d.docId + "/pages/1." + (d.isImage() ? d.type : "png"))
                    .put("filePages", d == null ? 1 : d.pages).put("width", d == null ? 0 : d.width).put("height", d == null ? 0 : d.height)
                    .put("fileOwner", by.userId).put("ownerName", by.nickname)
                    .put("confId", c.id).put("currentPage", 1).put("fileStatus", 1);
        } catch (JSONException ignored) {
        }
        synchronized (state) {
            c.sharings.add(s);
        }
    }

    // ---- chat messages

    /** A text message (type "txt"); returns its msgid. Tests run in another class loader: only strings cross. */
    public String addTextMessage(Conference c, Account from, String text) {
        try {
            return addMessage(c, from, "txt", new JSONObject().put("msg", text)).optString("msgid");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An image message (type "img"): the picture at url; returns its msgid. */
    public String addImageMessage(Conference c, Account from, String url, String filename) {
        try {
            return addMessage(c, from, "img", new JSONObject().put("url", url).put("thumb", url)
                    .put("filename", filename)).optString("msgid");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a chat message from an account, as the live room's chat posts it; returns it as Message2 reads it. */
    public JSONObject addMessage(Conference c, Account from, String type, JSONObject data) {
        synchronized (state) {
            JSONObject m = new JSONObject();
            try {
                m.put("msgid", String.valueOf(nextMessageId++));
                m.put("from", from.userId);
                m.put("to", "/conference/" + c.id);
                m.put("type", type);
                m.put("data", data);
                m.put("timestamp", now());
                m.put("fromuser", new JSONObject().put("id", from.userId).put("nickname", from.nickname)
                        .put("avatar", from.avatar));
            } catch (JSONException ignored) {
            }
            c.messages.add(m);
            return m;
        }
    }
}
