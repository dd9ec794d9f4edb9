package com.pridarix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.NetworkFileInfo;
import com.pridarix.model.NetdiskFileCache;

import app.net.callback.SimpleResultCallback;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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
        relogin(a, password);
    }

    /** Logs in again with the SessionManager already in use (after the session expired). */
    public static void relogin(Account a, String password) {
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

    /** Whether a share has gone to WeChat's SDK (it logs each request it sends). */
    public static boolean sentToWeChat() {
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq, req type"));
    }

    /** A document as the app's cloud-disk list holds it. */
    public static NetworkFileInfo onCloudDisk(String docId) {
        NetdiskFileCache list = new NetdiskFileCache(0x0100);
        AtomicBoolean loaded = new AtomicBoolean();
        list.fetchFiles(new NetdiskFileCache.LoadCallback() {
            @Override
            public void onSuccess() {
                loaded.set(true);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                throw new AssertionError(errMsg);
            }
        });
        waitFor("the cloud disk", loaded::get);
        for (NetworkFileInfo f : list.getFiles()) if (docId.equals(f.getDocId())) return f;
        throw new AssertionError("not on the disk: " + docId);
    }

    public static void clearStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
    }
}
