// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceSocketClient, ConferenceRequests/BaseRequest, ConferenceSession's handlers).
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The live conference's websocket, subprotocol "conference", on 127.0.0.1. A client sends
 * {action: subscribe|unsubscribe, channel: "/conferences/{id}", id, data: {appVer, sysVer, platform, uuid, userid}}
 * and gets {action: "ack", id, data: {result, etag: {conference, members, sharings}}}; while subscribed it gets
 * "notify" (channel, etag = the document's new version, data = the JSON Patch), "pushmsg" (a chat message) and
 * "active-talkers-notify" frames. The state is {@link ConfControlApi}'s.
 */
public class ConferenceSocketServer extends WebSocketServer {
    private final ConfControlApi api;
    private final CountDownLatch started = new CountDownLatch(1);

    private ConferenceSocketServer(ConfControlApi api) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                Collections.<Draft>singletonList(new Draft_6455(Collections.emptyList(),
                        Collections.<IProtocol>singletonList(new Protocol("conference")))));
        this.api = api;
    }

    /** Starts a server on a free port and waits until it listens. */
    static ConferenceSocketServer start(ConfControlApi api) {
        ConferenceSocketServer s = new ConferenceSocketServer(api);
        s.setDaemon(true);
        s.setReuseAddr(true);
        s.start();
        try {
            if (!s.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("websocket server did not start");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return s;
    }

    @Override
    public int getPort() {
        int port = super.getPort();
        return port != 0 ? port : getAddress().getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        api.state().log("websocket opened (" + handshake.getFieldValue("Sec-WebSocket-Protocol") + ")");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        api.unsubscribe(conn, null);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject frame = new JSONObject(message);
            String action = frame.optString("action");
            String channel = frame.optString("channel");
            String[] path = channel.split("/");
            if (path.length != 3 || !path[1].equals("conferences")) {
                ack(conn, frame, false, null);
                return;
            }
            JSONObject data = frame.optJSONObject("data");
            if (action.equals("subscribe")) {
                JSONObject etag = data == null ? null : api.subscribe(conn, path[2], data.optString("userid"), data.optString("uuid"));
                api.state().log("websocket subscribe " + channel + " -> " + (etag != null ? etag : "refused"));
                ack(conn, frame, etag != null, etag);
            } else if (action.equals("unsubscribe")) {
                api.unsubscribe(conn, path[2]);
                ack(conn, frame, true, null);
            } else {
                ack(conn, frame, false, null);
            }
        } catch (Exception e) {
            api.state().log("websocket: bad frame " + message + ": " + e);
        }
    }

    private void ack(WebSocket conn, JSONObject frame, boolean result, JSONObject etag) throws Exception {
        JSONObject data = new JSONObject().put("result", result);
        if (etag != null) data.put("etag", etag);
        conn.send(new JSONObject().put("action", "ack").put("id", frame.optInt("id")).put("data", data).toString());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        api.state().log("websocket error: " + ex);
    }
}
