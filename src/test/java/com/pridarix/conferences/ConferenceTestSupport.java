package com.pridarix.conferences;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obvora.model.ItemArray;
import com.obvora.model.conference.SessionManager;
import com.pridarix.model.ConferenceArgument;

import app.net.callback.SessionAwareCallback;
import app.net.callback.SimpleResultCallback;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.Crypto;
import stubserver.State;
import stubserver.StubServer;

/** What the conference tests share: accounts, logging in, waiting for the server, the activities started. */
final class ConferenceTestSupport {
    static final StubServer server = StubServer.shared();
    static final Conferences conferences = Conferences.of(server);

    private ConferenceTestSupport() {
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
        String phone = "136" + String.format("%08d", new Random().nextInt(100000000));
        String userId = state.newUserId();
        return state.createAccount(userId, phone, nickname, Crypto.hash(userId + "pass1234"));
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

    static void loginDemo() {
        login(demo(), StubServer.DEMO_PASSWORD);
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

    static void clearStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
    }

    /** The conference the live room was asked to open (ConferenceMainTabActivity.launchConference's extras). */
    static ConferenceArgument argumentOf(Intent liveRoom) {
        ConferenceArgument argument = (ConferenceArgument) liveRoom.getSerializableExtra("key_conference_argument");
        assertNotNull("no conference argument", argument);
        return argument;
    }

    /** A scheduled conference an hour from now, made through the app's call (createScheduledConference). */
    static Conferences.Conference schedule(String subject, Account... invitees) {
        ItemArray members = new ItemArray();
        for (Account a : invitees) members.put(new com.obvora.model.DialinRequest(a.userId, false));
        final String[] id = new String[1];
        long start = System.currentTimeMillis() / 1000 + 3600;
        SessionManager.getInstance().createScheduledConference(subject, subject, start, 1800, "", false, members,
                null, null, new SessionAwareCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            id[0] = new JSONObject(result).getJSONObject("confdoc").getJSONObject("data").getString("id");
                        } catch (Exception e) {
                            id[0] = "";
                        }
                    }

                    @Override
                    public void onApiError(int code, int subCode, String message) {
                        id[0] = "";
                    }

                    @Override
                    public void onSessionExpired(int code, int subCode, String message) {
                        id[0] = "";
                    }
                });
        waitFor("the scheduled conference", () -> id[0] != null);
        Conferences.Conference c = conferences.get(id[0]);
        assertNotNull("not created", c);
        return c;
    }
}
