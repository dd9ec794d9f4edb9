package com.pridarix.rooms;

import static com.pridarix.ServerTestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.RoomsApi;
import stubserver.State;
import stubserver.StubServer;

/** What the room tests share besides ServerTestSupport: the rooms, timers, toasts and views, acting as another user. */
final class RoomTestSupport {
    static final StubServer server = StubServer.shared();
    static final Conferences conferences = Conferences.of(server);
    static final RoomsApi rooms = RoomsApi.of(server);

    private RoomTestSupport() {
    }

    /** The room an account owns (the login reply's roomname). */
    static String roomOf(Account a) {
        return a.nickname + "的会议室";
    }

    /** Lets the main looper's clock run on (timers, countdowns). */
    static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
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

    /** An event that has taken place: the members given entered it, the first left early, then it ended. */
    static Conferences.Conference pastEvent(Account owner, String subject, Account... attendees) {
        Conferences.Conference c = event(owner, subject);
        c.schedTime -= 7200;
        c.openTime = c.schedTime;
        for (Account a : attendees) {
            Conferences.Member m = conferences.invite(c, a.userId, null, null, false);
            m.enterTime = c.schedTime + 60;
            if (a == attendees[0]) m.leaveTime = c.schedTime + 1800;   // left early; the others stay to the end
            else m.joined = true;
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
