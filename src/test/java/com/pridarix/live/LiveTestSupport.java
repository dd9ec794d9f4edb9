package com.pridarix.live;

import static com.pridarix.ServerTestSupport.app;
import static com.pridarix.ServerTestSupport.clearStarted;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenlanix.apl.service.AirPlayService;
import com.fenlanix.voip.model.SipAccount;
import com.fenlanix.voip.service.VOIPService;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;
import com.pridarix.ServerTestSupport;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.ui.conference.ConferenceMainTabActivity;

import app.config.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Account;
import stubserver.ConfControlApi;
import stubserver.Conferences;
import stubserver.Crypto;
import stubserver.StubServer;

/** What the live-conference tests share: accounts, logging in, the phone's VoIP service, the room, another participant. */
final class LiveTestSupport {
    static final StubServer server = StubServer.shared();
    static final Conferences conferences = Conferences.of(server);
    static final ConfControlApi live = ConfControlApi.of(server);

    private LiveTestSupport() {
    }

    /** Logs in through the app's own login (SessionManager), as the login screen does. */
    static void login(Account a) {
        ServerTestSupport.login(a, "pass1234");
    }

    /** Logs in again with the SessionManager already in use (after the session expired). */
    static void relogin(Account a) {
        ServerTestSupport.relogin(a, "pass1234");
    }

    /**
     * The phone's SIP service, registered with the SIP account of the login (as the main screen starts it), that
     * the room's session binds to. The engine under it is the stand-in (shadows).
     */
    static ServiceController<VOIPService> startVoip() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        UserInfo user = SessionManager.getInstance().getUser();
        SipAccount account = new SipAccount(user.getNickname(), user.getSipAccount(), ServerConfig.getSipDomain(),
                ServerConfig.getProxyServer(), user.getSipAccount(), user.getSipPassword(), "device-1", ServerConfig.getIceServer());
        Intent start = new Intent(app(), VOIPService.class).putExtra(VOIPService.KEY_SIP_ACCOUNT, account);
        ServiceController<VOIPService> voip = Robolectric.buildService(VOIPService.class, start).create().startCommand(0, 1);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), VOIPService.class),
                new ComponentName(app(), VOIPService.class), voip.get().onBind(start));
        // The room binds the AirPlay service too.
        Intent airPlay = new Intent(app(), AirPlayService.class);
        ServiceController<AirPlayService> airPlayService = Robolectric.buildService(AirPlayService.class, airPlay).create();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(airPlay,
                new ComponentName(app(), AirPlayService.class), airPlayService.get().onBind(airPlay));
        return voip;
    }

    /** A condition to wait for. */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    static void waitFor(String what, Check condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The clock moves on with the waiting, so that delayed work (the room's timers) runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (condition.holds()) return;
            } catch (RuntimeException | AssertionError e) {
                throw e;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        List<String> log = server.state().log();
        try {
            java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/live-test-server.log"), log);
        } catch (java.io.IOException ignored) {
        }
        throw new AssertionError("timed out waiting for " + what + "; the server's last lines:\n"
                + String.join("\n", log.subList(Math.max(0, log.size() - 25), log.size())));
    }

    /** Runs the main looper for a while (lets the session's loop and the websocket catch up). */
    static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until an activity of the class is started, and returns its intent (the ones before it are dropped). */
    static Intent waitForStarted(Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to be started", () -> {
            Intent i;
            while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Opens the live room the way the app does (launchConference), for the logged-in user. */
    static ActivityController<ConferenceMainTabActivity> openRoom(Conferences.Conference c, Account a) {
        clearStarted();
        ConferenceMainTabActivity.launchConference(app(), new ConferenceArgument(c.id, a.userId, a.nickname));
        Intent intent = waitForStarted(ConferenceMainTabActivity.class);
        return Robolectric.buildActivity(ConferenceMainTabActivity.class, intent).setup();
    }

    /** Waits until the room's device of this user is in the call (the SIP call is up and the server knows it). */
    static void waitInCall(Conferences.Conference c, Account a) {
        waitFor("the device in the call", () -> live.document(c.id, "members") != null
                && live.document(c.id, "members").contains("\"callstate\":2") && !live.devices(c.id, a.userId).isEmpty());
    }

    static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /**
     * Another participant on another phone: logs in over HTTP (its own session cookie) and subscribes its own
     * websocket, as the app's session does. It records every frame it gets.
     */
    static class OtherParticipant {
        final Account account;
        final String deviceId = "other-" + new Random().nextInt(1000000);
        String cookie;
        final List<JSONObject> frames = Collections.synchronizedList(new ArrayList<>());
        /** The frames as received (and what could not be read), for the failure messages. */
        final List<String> texts = Collections.synchronizedList(new ArrayList<>());
        WebSocketClient socket;

        OtherParticipant(Account account) {
            this.account = account;
        }

        OtherParticipant login() throws Exception {
            JSONObject nonce = new JSONObject(call("POST", "/login/nonce", new JSONObject().put("account", account.mobile).toString()));
            String hash = Crypto.hash(account.userId + "pass1234");
            JSONObject body = new JSONObject().put("userId", nonce.getString("userId")).put("login_nonce", nonce.getString("nonce"))
                    .put("login_key", Crypto.hash(hash + nonce.getString("nonce"))).put("device_type", 1).put("device_id", deviceId);
            call("POST", "/login", body.toString());
            assertNotNull("no session", cookie);
            return this;
        }

        /** Subscribes to the conference over the websocket, as ConferenceSession does. */
        OtherParticipant join(Conferences.Conference c) throws Exception {
            call("GET", "/confcontrol/conferences/" + c.id + "/resources", null);
            socket = new WebSocketClient(URI.create(live.wsUrl()),
                    new Draft_6455(Collections.emptyList(), Collections.<IProtocol>singletonList(new Protocol("conference")))) {
                @Override public void onOpen(ServerHandshake handshake) { }
                @Override public void onMessage(String message) {
                    texts.add(message);
                    try {
                        frames.add(new JSONObject(message));
                    } catch (Throwable e) {
                        texts.add("unparsed: " + e);
                    }
                }
                @Override public void onClose(int code, String reason, boolean remote) { }
                @Override public void onError(Exception ex) { }
            };
            assertTrue("websocket", socket.connectBlocking());
            socket.send(new JSONObject().put("action", "subscribe").put("channel", "/conferences/" + c.id).put("id", "9001")
                    .put("data", new JSONObject().put("appVer", "test").put("sysVer", "35").put("platform", "android")
                            .put("uuid", deviceId).put("userid", account.userId)).toString());
            try {
                waitFor("the subscription ack", () -> pushed("ack") != null);
            } catch (AssertionError e) {
                throw new AssertionError("open " + socket.isOpen() + ", received " + texts + "; " + e.getMessage());
            }
            call("POST", "/confcontrol/conferences/" + c.id + "/users/" + account.userId + "/devices/" + deviceId + "/network/2", null);
            return this;
        }

        void leave() {
            if (socket != null) socket.close();
        }

        /** The first frame of this action received so far, or null. */
        JSONObject pushed(String action) {
            synchronized (frames) {
                for (JSONObject f : frames) if (action.equals(f.optString("action"))) return f;
            }
            return null;
        }

        /** A chat message pushed to this participant whose data contains the text, or null. */
        JSONObject pushedMessage(String text) {
            synchronized (frames) {
                for (JSONObject f : frames) {
                    if ("pushmsg".equals(f.optString("action")) && f.optString("data").contains(text)) return f;
                }
            }
            return null;
        }

        String call(String method, String path, String json) throws Exception {
            HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            http.setRequestMethod(method);
            if (cookie != null) http.setRequestProperty("Cookie", cookie);
            if (json != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            String set = http.getHeaderField("Set-Cookie");
            if (set != null) cookie = set.split(";")[0];
            InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
            }
            String text = buffer.toString("UTF-8");
            if (http.getResponseCode() != 200 || text.contains("\"errorcode\"")) throw new AssertionError(method + " " + path + ": " + text);
            return text;
        }
    }
}
