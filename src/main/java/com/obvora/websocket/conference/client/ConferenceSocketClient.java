/*
 * Keeps a WebSocket open to the conference server, sends Request2 messages and routes the replies
 * and server pushes. send stores each request under its serial before writing its JSON text, and
 * an ack carrying that id dispatches the result to it and removes it. Incoming text is posted to
 * the handler, cut to start at the first JSON bracket and parsed by handleMessage. handleMessage
 * passes notify, active-talkers-notify and pushmsg events to the ConferenceEventListener according
 * to the channel. Errors and disconnects reconnect after one second until disconnect sets closed;
 * connect clears it again.
 */
package com.obvora.websocket.conference.client;

import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import app.config.ServerConfig;
import app.notify.CrashLogger;
import app.logging.LogUtils;

import com.obvora.model.api.Request2;
import com.obvora.websocket.WebSocketConnection;
import com.obvora.websocket.conference.ConferenceEventListener;

import java.net.URI;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConferenceSocketClient {

    private final String TAG = ConferenceSocketClient.class.getSimpleName();

    /**
     * Built with no Looper argument, so message handling and reconnects run on the looper of the
     * thread that built the client.
     */
    private final Handler handler = new Handler();


    /**
     * 挂起的request
     */
    private final SparseArray<Request2> pendingRequests = new SparseArray<>();
    /**
     * 建立websocket
     */
    private final WebSocketConnection webSocket;
    /**
     * conferences/cid
     */
    private final Pattern conferencePattern = Pattern.compile("^/conferences/[0-9a-zA-Z-]{8}-[0-9a-zA-Z-]{4}-[0-9a-zA-Z-]{4}-[0-9a-zA-Z-]{4}-[0-9a-zA-Z-]{12}$");
    /**
     * /conferences/cid/members
     */
    private final Pattern membersPattern = Pattern.compile("^/conferences/[0-9a-zA-Z-]{8}-[0-9a-zA-Z-]{4}-[0-9a-zA-Z-]{4}-[0-9a-zA-Z-]{4}-[0-9a-zA-Z-]{12}/members$");
    /**
     * /conferences/cid/sharings
     */
    private final Pattern sharingsPattern = Pattern.compile("^/conferences/[0-9a-zA-Z-]{8}-[0-9a-zA-Z-]{4}-[0-9a-zA-Z-]{4}-[0-9a-zA-Z-]{4}-[0-9a-zA-Z-]{12}/sharings$");
    /**
     * /
     */
    private final Pattern slashPattern = Pattern.compile("/");
    /**
     * Receives conference events; while it is null, notify-style messages are ignored.
     */
    private ConferenceEventListener listener;


    /**
     * Set by disconnect and cleared by connect. Every reconnect path checks it, so no reconnect is
     * scheduled after disconnect.
     */
    private boolean closed = false;

    /**
     *
     * @param connectedListener ws链接时的回调，
     */
    public ConferenceSocketClient(OnConnectedListener connectedListener) {
        super();
        // The URL is read once here, so a later change to the configured address takes effect only
        // in a new client.
        String connectUrl = ServerConfig.getWsUrl();
        URI uri = URI.create(connectUrl);
        webSocket = new WebSocketConnection(uri, "conference", new WebSocketConnection.Listener() {


            @Override
            public void onError(Exception e) {
                LogUtils.logWarning(TAG, "Error --> " + e);
                // Reconnects only while the client has not been closed by disconnect.
                if (!closed) {
                    scheduleReconnect();
                }
            }

            @Override
            public void onDisconnected(int code, String reason) {
                LogUtils.logWarning(TAG, String.format("WS Disconnected! Code: %d Reason: %s", code, reason));
                if (!closed) {
                    scheduleReconnect();
                }
            }

            @Override
            public void onBinaryMessage(byte[] bytes) {

                LogUtils.logDebug(TAG, String.format("binary_msg ==> %s", bytes != null ? new String(bytes) : "data is null"));
            }

            @Override
            public void onConnected() {
                LogUtils.logInfo(TAG, "连接成功 " + connectUrl);
                if (connectedListener != null) {
                    connectedListener.onConnected();
                }
            }

            @Override
            public void onPong(String message) {

                LogUtils.logDebug(TAG, String.format("WS onPong! Message: %s", message));
            }

            @Override
            public void onMessage(final String message) {
                //处理ws message
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logDebug(TAG, String.format("Rx ==> %s", message));
                        // Any prefix before the JSON is dropped. '{' is searched first, so for
                        // "42{...}" parsing starts at '{', and '[' is used only when there is no
                        // '{' at all.
                        int start = message.indexOf('{');
                        if (start == -1) {
                            start = message.indexOf('[');
                        }
                        if (start != -1) {
                            ConferenceSocketClient.this.handleMessage(message.substring(start));
                        } else {
                            LogUtils.logWarning(TAG, "invalid message");
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * 解释websocket messages
     *
     * - ws订阅后的返回消息
     * - 会议成员变化消息
     * - 会议状态变化消息
     * - 等等
     *
     * @param message
     */
    private synchronized void handleMessage(final String message) {
        // actions: ack, notify, active-talkers-notify, pushmsg
        // notify channels: conference sharings, conference members and conference info

        try {
            JSONObject body = new JSONObject(message);
            // ack completes a pending request; notify, active-talkers-notify and pushmsg go to the
            // listener; any other action is only logged.
            String action = body.optString("action");
            //处理action : ack
            if (TextUtils.equals(action, "ack")) {
                // BaseRequest sends the id as a string, and optInt turns the numeric text back
                // into the serial.
                int id = body.optInt("id");
                Request2 request = pendingRequests.get(id);
                if (request != null) {
                    // An ack without a data object throws inside the try, is logged, and leaves
                    // the request pending.
                    request.dispatch(id, body.optJSONObject("data").optBoolean("result"), body.optJSONObject("data").optJSONObject("etag"));
                    pendingRequests.remove(id);
                }
            //处理action: notify, active-talkers-notify, pushmsg
            } else if (TextUtils.equals(action, "notify") || TextUtils.equals(action, "active-talkers-notify")
                    || TextUtils.equals(action, "pushmsg")) {
                // notify
                if (listener == null) {
                    return;
                }
                String channel = body.optString("channel");
                String data = body.optString("data");
                // A missing or non-numeric etag gives version 0.
                int version = body.optInt("etag");
                // Splitting on '/' yields a leading empty element: "/conferences/X/members" gives
                // ["", "conferences", "X", "members"], so path[2] is the conference id. A shorter
                // channel makes path[2] throw, and the catch logs it.
                String[] path = slashPattern.split(channel);
                // active-talkers-notify and pushmsg use path[2] without checking the channel
                // against a pattern.
                if (TextUtils.equals(action, "active-talkers-notify")) {
                    listener.onActiveTalkersNotify(path[2], data);
                } else if (TextUtils.equals(action, "notify")) {
                    // Patterns are tried from most to least specific, each needing an id in
                    // 8-4-4-4-12 groups; a notify on a channel that matches none is dropped
                    // silently.
                    if (sharingsPattern.matcher(channel).matches()) {
                        listener.onSharingsNotify(path[2], version, data);
                    } else if (membersPattern.matcher(channel).matches()) {
                        listener.onMembersNotify(path[2], version, data);
                    } else if (conferencePattern.matcher(channel).matches()) {
                        listener.onConferenceNotify(path[2], version, data);
                    }
                } else if (TextUtils.equals(action, "pushmsg")) {
                    listener.onPushMessage(path[2], data);
                }
            } else {
                LogUtils.logWarning(TAG, "warn: Unable to identify the action --> " + action);
            }
        } catch (Exception e) {
            LogUtils.logWarning(TAG, "Decode json Error: " + message);
            CrashLogger.logException(e);
        }
    }

    private void scheduleReconnect() {
        if (!closed) {
            // Runs one second later. closed is checked again at that point, so a disconnect in
            // between cancels it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (closed) {
                        return;
                    }
                    LogUtils.logDebug(TAG, "restart ws now ");
                    connect();
                }
            }, 1000);
        }
    }

    public boolean isConnected() {
        return webSocket != null && webSocket.isOpen();
    }

    /**
     * websocket send message
     * @param message
     */
    public synchronized void send(Request2 message) {
        // Stored before sending, so an ack that arrives at once finds it. While the socket is
        // closed the request is only logged and never dispatched.
        if (webSocket.isOpen()) {
            pendingRequests.put(message.getSerial(), message);
            webSocket.send(message.getTag());
        } else {
            LogUtils.logError(TAG, "ws send message failure");
        }
    }

    public void setListener(ConferenceEventListener eventListener) {
        this.listener = eventListener;
    }

    /**
     * ws connect
     */
    public synchronized void connect() {
        // Clearing closed turns automatic reconnects back on.
        closed = false;
        if (!webSocket.isOpen()) {
            LogUtils.logDebug(TAG, "ws start to connect");
            webSocket.connect();
        } else {
            LogUtils.logDebug(TAG, "ws still connectting");
        }
    }

    /**
     * websocket disconnect
     */
    public void disconnect() {
        if (closed) {
            return;
        }
        // closed is set before disconnecting, so the resulting onDisconnected does not schedule a
        // reconnect.
        closed = true;
        if (webSocket.isOpen()) {
            webSocket.disconnect();
        }
    }

    public interface OnConnectedListener {
        void onConnected();
    }
}
