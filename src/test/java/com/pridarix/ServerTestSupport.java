package com.pridarix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obvora.model.conference.SessionManager;

import app.net.callback.SimpleResultCallback;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.Account;
import stubserver.Crypto;
import stubserver.State;
import stubserver.StubServer;

/** What the screen tests of several areas share: accounts, logging in, waiting for the server, the activities started. */
public final class ServerTestSupport {
    private ServerTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Account demo() {
        return StubServer.shared().state().byMobile(StubServer.DEMO_PHONE);
    }

    /** A new account, as a sign-up makes it (password hash = hash(userId + password)). */
    public static Account newAccount(String nickname) {
        State state = StubServer.shared().state();
        String phone = "136" + String.format("%08d", new Random().nextInt(100000000));
        String userId = state.newUserId();
        return state.createAccount(userId, phone, nickname, Crypto.hash(userId + "pass1234"));
    }

    /** Logs in through the app's own login (SessionManager), as the login screen does. */
    public static void login(Account a, String password) {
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

    public static void login(Account a) {
        login(a, "pass1234");
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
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
    public static Intent waitForStarted(Class<? extends Activity> type) {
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

    public static void clearStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
    }
}
