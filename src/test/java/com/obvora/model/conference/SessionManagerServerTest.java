/*
 * Runs SessionManager's login, auto-login, sign-up, logout and password-reset calls against the
 * shared StubServer and checks both the app's stored state and the server's own state. setUp
 * re-initialises SessionManager for every test, so each starts from what is in storage. Outcome
 * adapts the app's several callback interfaces to one latch plus fields, and its await pumps the
 * main looper until a reply arrives or twenty seconds pass. Sign-up and reset read the SMS code
 * the server issued through lastSmsCode.
 */
package com.obvora.model.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.config.ServerConfig;
import app.net.callback.ResultCallback;
import app.net.callback.SessionEndCallback;
import app.net.callback.SimpleResultCallback;
import app.net.callback.StrictResultCallback;
import app.net.callback.SuccessOnlyCallback;
import app.prefs.DomainStore;

import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** SessionManager's account calls against the stand-in server (stubs/server). */
@RunWith(ServerTestRunner.class)
public class SessionManagerServerTest {
    /**
     * The server and its accounts are shared by all tests, so new accounts use random phone
     * numbers from newPhone.
     */
    private final StubServer server = StubServer.shared();
    private Context context;
    private SessionManager sm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // init must come before getInstance; autoLoginReplaysSavedCredential calls it again to
        // rebuild from storage.
        SessionManager.init(context);
        sm = SessionManager.getInstance();
    }

    @Test
    public void loginWithRightPasswordSavesUserAndHosts() {
        Outcome o = login(StubServer.DEMO_PHONE, StubServer.DEMO_PASSWORD);
        assertTrue(o.message, o.ok);
        // The user id is looked up on the server by phone and compared with the user the app
        // stored.
        String userId = server.state().byMobile(StubServer.DEMO_PHONE).userId;
        assertEquals(userId, sm.getUser().getUserId());
        assertEquals(StubServer.DEMO_PHONE, sm.getUser().getMobile());
        assertTrue(sm.isValid());
        // Login also stores the server's hosts in ServerConfig and in DomainStore.
        assertEquals("127.0.0.1", ServerConfig.getSipDomain());
        assertEquals(server.wsUrl(), ServerConfig.getWsUrl());
        assertTrue(DomainStore.getDomains(context).contains("127.0.0.1"));
    }

    @Test
    public void loginWithWrongPasswordFailsWithServerCode() {
        Outcome o = login(StubServer.DEMO_PHONE, "wrong-password");
        assertEquals(false, o.ok);
        // A wrong password reports code 200 with subCode 403, not a failed HTTP status.
        assertEquals(200, o.code);
        assertEquals(403, o.subCode);
    }

    @Test
    public void autoLoginReplaysSavedCredential() {
        assertTrue(login(StubServer.DEMO_PHONE, StubServer.DEMO_PASSWORD).ok);
        String userId = sm.getUser().getUserId();
        // Ending the user's sessions first means a count of 1 afterwards proves autoLogin opened
        // exactly one new session.
        server.state().endSessions(userId);
        SessionManager.init(context);   // as at the next start: restored from storage
        sm = SessionManager.getInstance();
        Outcome o = new Outcome();
        // No password is passed; autoLogin must rely on the credential restored by init.
        sm.autoLogin(o.simple());
        o.await();
        assertTrue(o.message, o.ok);
        assertEquals(1, server.state().sessionCount(userId));
    }

    @Test
    public void signUpWithIssuedCodeThenLogInAndOut() throws Exception {
        String phone = newPhone();
        String userId = signUp(phone, "pass1234");
        assertTrue(login(phone, "pass1234").ok);
        assertEquals(userId, sm.getUser().getUserId());

        Outcome out = new Outcome();
        // strict() overrides only onComplete, so only a success releases the latch; anything else
        // makes await fail on its timeout.
        sm.logoutPhone(out.strict());
        out.await();
        // Logout must end the session on the server, leaving none for this user.
        assertEquals(0, server.state().sessionCount(userId));
    }

    @Test
    public void passwordResetWithIssuedCode() throws Exception {
        String phone = newPhone();
        String userId = signUp(phone, "pass1234");
        // Type 1 here, while signUp sends with type 0.
        String identifier = sendCode(phone, 1);
        // The code the server issued for this phone, read from the server instead of an SMS.
        String code = server.lastSmsCode(phone);
        Outcome check = new Outcome();
        sm.checkIdentifier(code, identifier, check.plain());
        // checkIdentifier answers with a JSON body whose userId must match the one sign-up gave.
        assertEquals(userId, new JSONObject(check.await().body).getString("userId"));

        Outcome reset = new Outcome();
        sm.findPassword(userId, "newpass99", code, reset.sessionEnd());
        assertTrue(reset.await().message, reset.ok);
        // After the reset the old password is refused just like a wrong one, with subCode 403.
        assertEquals(403, login(phone, "pass1234").subCode);
        assertTrue(login(phone, "newpass99").ok);
    }

    // ---- helpers

    private Outcome login(String account, String password) {
        Outcome o = new Outcome();
        // The simple callback carries no body, so success leaves body null.
        sm.requestLoginNonce(account, password, o.simple());
        return o.await();
    }

    private String sendCode(String phone, int type) throws Exception {
        Outcome o = new Outcome();
        sm.sendValidCode(phone, type, false, o.plain());
        assertTrue(o.await().message, o.ok);
        // The reply's identifier is later paired with the SMS code in checkIdentifier.
        return new JSONObject(o.body).getString("identifier");
    }

    /** The app's sign-up: code to the phone, code checked for a user id, then the account. */
    private String signUp(String phone, String password) throws Exception {
        String identifier = sendCode(phone, 0);
        Outcome check = new Outcome();
        // The user id for the new account comes from checking the code, before the account exists.
        sm.checkIdentifier(server.lastSmsCode(phone), identifier, check.plain());
        String userId = new JSONObject(check.await().body).getString("userId");
        Outcome o = new Outcome();
        // signupByPhone needs the id from the check step, so the three steps must run in this
        // order.
        sm.signupByPhone(userId, "新用户", password, o.successOnly());
        assertTrue(o.await().message, o.ok);
        return userId;
    }

    private static String newPhone() {
        // Pads to eight digits, so the number always has eleven; nextInt giving 42 yields
        // "13700000042".
        return "137" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** What one call ended with; await() runs the main looper until the reply arrives. */
    static class Outcome {
        /**
         * Released by the first success or failure; await only waits for that first one.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        boolean ok;
        String body, message;
        /**
         * -1 means no failure was recorded.
         */
        int code = -1, subCode = -1;

        void success(String b) {
            ok = true;
            body = b;
            latch.countDown();
        }

        void failure(int c, int s, String m) {
            code = c;
            subCode = s;
            message = m;
            latch.countDown();
        }

        Outcome await() {
            // Sleeping 5 ms between idles lets the server threads answer while the main looper is
            // pumped.
            long end = System.currentTimeMillis() + 20000;
            while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Fails the test with this message if the latch was never released.
            assertEquals("no reply from the server", 0, latch.getCount());
            return this;
        }

        SimpleResultCallback simple() {
            return new SimpleResultCallback() {
                @Override public void onComplete() { success(null); }
                @Override public void onFailure(int c, int s, String m) { failure(c, s, m); }
            };
        }

        ResultCallback plain() {
            return new ResultCallback() {
                @Override public void onSuccess(String result) { success(result); }
                @Override public void onFailure(int c, int s, String m) { failure(c, s, m); }
            };
        }

        SuccessOnlyCallback successOnly() {
            return new SuccessOnlyCallback() {
                @Override public void onComplete() { success(null); }
                @Override public void onFailure(int c, int s, String m) { failure(c, s, m); }
            };
        }

        /**
         * Both an API error and an expired session count as failure here.
         */
        SessionEndCallback sessionEnd() {
            return new SessionEndCallback() {
                @Override public void onComplete() { success(null); }
                @Override public void onApiError(int c, int s, String m) { failure(c, s, m); }
                @Override public void onSessionExpired(int c, int s, String m) { failure(c, s, m); }
            };
        }

        StrictResultCallback strict() {
            return new StrictResultCallback() {
                @Override public void onComplete() { success(null); }
            };
        }
    }
}
