package com.pridarix.rooms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvora.model.conference.SessionManager;

import app.net.callback.SimpleResultCallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.Crypto;
import stubserver.RoomsApi;
import stubserver.State;
import stubserver.StubServer;

/** What the room tests share: accounts, logging in, waiting for the server, the activities started, acting as another user. */
final class RoomTestSupport {
    static final StubServer server = StubServer.shared();
    static final Conferences conferences = Conferences.of(server);
    static final RoomsApi rooms = RoomsApi.of(server);

    private RoomTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Account demo() {
        return server.state().byMobile(StubServer.DEMO_PHONE);
    }

    /** A new account, as a sign-up makes it (password hash = hash(userId + password)). */
    static Account newAccount(String nickname) {
        State state = server.state();
        String phone = "137" + String.format("%08d", new Random().nextInt(100000000));
        String userId = state.newUserId();
        return state.createAccount(userId, phone, nickname, Crypto.hash(userId + "pass1234"));
    }

    /** The room an account owns (the login reply's roomname). */
    static String roomOf(Account a) {
        return a.nickname + "的会议室";
    }

    /** Logs in through the app's own login (SessionManager), as the login screen does. */
    static void login(Account a, String password) {
        SessionManager.init(app());
        final boolean[] done = new boolean[2];
        SessionManager.getInstance().requestLoginNonce(a.mobile, password, new SimpleResultCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
                done[1] = true;
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
                done[0] = true;
            }
        });
        waitFor("login", () -> done[0]);
        assertTrue("login failed", done[1]);
    }

    static void login(Account a) {
        login(a, "pass1234");
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the main looper's clock run on (timers, countdowns). */
    static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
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

    /** The intent the activity started for a result (request code in the shadow), of the class. */
    static Intent waitForStartedBy(Activity from, Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to be started", () -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void clearStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
    }

    static void waitForToast(String text) {
        waitFor("the toast \"" + text + "\"", () -> ShadowToast.showedToast(text));
    }

    /** The first view in the tree showing exactly this text. */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Lays a view tree out at phone size, so lists create their rows. */
    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A call to the server as another user (its own session), e.g. the host in the live room: returns the reply body. */
    static String callAs(Account who, String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Cookie", State.SESSION_COOKIE + "=" + rooms.sessionOf(who.userId));
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            byte[] body = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
            return new String(body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** An event in the owner's room scheduled an hour from now (as ConfRoomCreateActivity makes one). */
    static Conferences.Conference event(Account owner, String subject) {
        Conferences.Conference c = conferences.create(owner, subject, "schedule");
        c.schedTime = System.currentTimeMillis() / 1000 + 3600;
        c.openTime = c.schedTime;
        return c;
    }

    /** An event that has taken place: the members given entered it, then it ended. */
    static Conferences.Conference pastEvent(Account owner, String subject, Account... attendees) {
        Conferences.Conference c = event(owner, subject);
        c.schedTime -= 7200;
        c.openTime = c.schedTime;
        for (Account a : attendees) {
            Conferences.Member m = conferences.invite(c, a.userId, null, null, false);
            m.enterTime = c.schedTime + 60;
            m.leaveTime = c.schedTime + 1800;
        }
        c.state = Conferences.RUNNING;
        conferences.end(c);
        return c;
    }

    static <T> T notNull(String what, T value) {
        assertNotNull(what, value);
        return value;
    }

    static Duration seconds(long s) {
        return Duration.ofSeconds(s);
    }
}
