// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the main tabs list: the meeting rooms a user owns or follows (GET /v1/confrooms, read by
 * MeetingRoom), one room's page (GET /v1/confrooms/{id}, read by com.pridarix.model.ConferenceDetail:
 * the user's own room is the one named by the login reply's "roomname") and unfollowing a room
 * (DELETE /v1/confrooms/{id}/followers/{userId}). Rooms are made on first use: each account owns one.
 */
public class ListsApi {
    /** One meeting room. */
    static class Room {
        final String id;
        String name;
        String subject = "";
        String logo = "";
        int capacity;
        /** The owning account, or null for a room that no account here owns (ownerName only). */
        final Account owner;
        final String ownerName;
        final boolean organization;
        final long updateTime = System.currentTimeMillis() / 1000;
        final Set<String> followers = new LinkedHashSet<>();

        Room(String id, String name, Account owner, String ownerName, boolean organization, int capacity) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.ownerName = ownerName;
            this.organization = organization;
            this.capacity = capacity;
        }

        /** The list entry (MeetingRoom); admin: the user's own room, which cannot be unfollowed. */
        JSONObject listJson(Account viewer) throws Exception {
            return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("logo", logo)
                    .put("subject", subject)
                    .put("capacity", capacity)
                    .put("admin", owner == viewer)
                    .put("ownername", ownerName)
                    .put("isorganization", organization)
                    .put("updatetime", updateTime)
                    .put("running", false)
                    .put("scheduling", false);
        }

        /** The room page (ConferenceDetail): no conference is open in it here, so there is no "conference". */
        JSONObject detailJson(Account viewer, String baseUrl) throws Exception {
            JSONObject owner = new JSONObject()
                    .put("nickname", ownerName)
                    .put("isorganization", organization)
                    .put("avatar", this.owner != null ? this.owner.avatar : "")
                    .put("phone", this.owner != null ? this.owner.mobile : "")
                    .put("desc", this.owner != null ? this.owner.desc : "");
            JSONObject summary = new JSONObject()
                    .put("follow", count(followers.size()))
                    .put("launch", count(0))
                    .put("playback", count(0))
                    .put("schedule", count(0));
            return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("subject", subject)
                    .put("logo", logo)
                    .put("followerId", followers.contains(viewer.userId) ? viewer.userId : "")
                    .put("followers", followers.size())
                    .put("admin", this.owner == viewer)
                    .put("shareurl", baseUrl + "/rooms/" + id)
                    .put("updatetime", updateTime)
                    .put("owner", owner)
                    .put("summary", summary);
        }

        private static JSONObject count(int n) throws Exception {
            return new JSONObject().put("count", n).put("lastest_time", 0);
        }
    }

    private final StubServer server;
    private final State state;
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    ListsApi(StubServer server) {
        this.server = server;
        this.state = server.state();
    }

    void register(Router r) {
        r.get("/v1/confrooms", this::rooms);
        r.get("/v1/confrooms/{id}", this::room);
        r.delete("/v1/confrooms/{id}/followers/{userId}", this::unfollow);
    }

    /** The room an account owns, made on first use under the name its login reply gives ("roomname"). */
    private Room ownRoom(Account a) throws Exception {
        String id = a.userJson().getString("roomname");
        Room room = rooms.get(id);
        if (room == null) {
            room = new Room(id, id, a, a.nickname, a.organization != null, a.roomCapacity);
            rooms.put(id, room);
        }
        return room;
    }

    /** A public room of the demo account's organization that the demo account follows. */
    private void seedFor(Account a) {
        if (!StubServer.DEMO_PHONE.equals(a.mobile) || a.organization == null) return;
        String id = a.organization.name + "发布厅";
        if (rooms.containsKey(id)) return;
        Room room = new Room(id, id, null, a.organization.name, true, 100);
        room.subject = "每周产品发布会";
        room.followers.add(a.userId);
        rooms.put(id, room);
    }

    /** The user's own room first, then the rooms the user follows. */
    private Reply rooms(Req req) throws Exception {
        Account a = req.user();
        seedFor(a);
        Room own = ownRoom(a);
        List<Room> list = new ArrayList<>();
        list.add(own);
        for (Room room : rooms.values()) {
            if (room != own && room.followers.contains(a.userId)) list.add(room);
        }
        JSONArray array = new JSONArray();
        for (Room room : list) array.put(room.listJson(a));
        return Reply.json(array);
    }

    private Reply room(Req req) throws Exception {
        Account a = req.user();
        seedFor(a);
        ownRoom(a);
        Room room = rooms.get(req.param("id"));
        if (room == null) throw ApiError.code(ApiError.NOT_FOUND, "会议室不存在");
        return Reply.json(room.detailJson(a, server.baseUrl()));
    }

    /** Only the user's own follow can be removed. */
    private Reply unfollow(Req req) {
        Account a = req.user();
        Room room = rooms.get(req.param("id"));
        if (room == null) throw ApiError.code(ApiError.NOT_FOUND, "会议室不存在");
        if (!a.userId.equals(req.param("userId"))) throw ApiError.code(ApiError.BAD_PARAMS, "只能取消自己的关注");
        if (!room.followers.remove(a.userId)) throw ApiError.code(ApiError.NOT_FOUND, "未关注该会议室");
        return Reply.ok();
    }
}
