/*
 * Opens one websocket over OkHttp to a fixed URI, sending the subprotocol and any extra headers,
 * and passes frames and state changes to a Listener. connect builds the request and replaces the
 * socket field. OkHttp runs the callbacks on its own threads, and they set the volatile open flag
 * that isOpen reads. disconnect starts the close handshake, and send writes a text frame on the
 * current socket.
 */
package com.obvora.websocket;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * One websocket to uri with the given subprotocol, over OkHttp. connect() opens it again after a
 * disconnect; the listener hears every frame and state change.
 */
public class WebSocketConnection {
    private final URI uri;
    private final String protocol;
    private final Listener listener;
    private final Map<String, String> headers;
    /**
     * OkHttp pings every 30 s; if a pong does not come back, the socket fails through onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build();
    private WebSocket socket;
    private volatile boolean open;

    public WebSocketConnection(URI uri, String protocol, Listener listener, Map<String, String> headers) {
        this.uri = uri;
        this.protocol = protocol;
        this.listener = listener;
        this.headers = headers;
    }

    public boolean isOpen() {
        return open;
    }

    public synchronized void connect() {
        Request.Builder request = new Request.Builder()
                .url(uri.toString().replaceFirst("^ws", "http"))
                .header("Sec-WebSocket-Protocol", protocol);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        // Each call makes a new socket and replaces the field; the previous socket is not closed
        // here.
        socket = client.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                open = true;
                listener.onConnected();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                listener.onBinaryMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // 1005 means the peer sent no status code, and it may not be sent in a close
                // frame, so the reply uses 1000 (normal closure).
                webSocket.close(code == 1005 ? 1000 : code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                open = false;
                listener.onDisconnected(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                open = false;
                // Throwables that are not Exceptions are wrapped to fit Listener.onError.
                listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    public synchronized void disconnect() {
        if (socket != null) {
            // Only starts the close handshake; open stays true until onClosed or onFailure runs.
            socket.close(1000, "disconnect");
        }
    }

    public boolean send(String message) {
        // False before any connect, or when OkHttp refuses the frame because the socket is closing
        // or its queue is full.
        return socket != null && socket.send(message);
    }

    public interface Listener {
        void onConnected();

        void onDisconnected(int code, String reason);

        void onMessage(String message);

        void onBinaryMessage(byte[] bytes);

        void onPong(String message);

        void onError(Exception e);
    }
}
