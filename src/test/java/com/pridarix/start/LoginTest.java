/*
 * Tests logging in through LoginActivity against StubServer, each test reaching the login screen
 * through launchAndAgree. The demo credentials must reach MainTabActivity and leave the user in
 * SessionManager. A wrong password keeps the login screen and shows the server's message. An empty
 * name or short password is refused locally. The last test logs a new account in, counts its
 * server sessions, ends them, and restarts to show that a stored session logs in again with no
 * login screen.
 */
package com.pridarix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.MainTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** Jobs 2 and 3: log in from the launcher (right, wrong, empty), and a later start with the saved session. */
@RunWith(ServerTestRunner.class)
public class LoginTest {
    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void rightPasswordOpensMainTab() {
        // Clears the privacy dialog and permissions so that the next started screen is
        // LoginActivity.
        screens.launchAndAgree();
        LoginActivity login = screens.follow(LoginActivity.class);
        screens.type(login, R.id.et_username, StubServer.DEMO_PHONE);
        screens.type(login, R.id.et_password, StubServer.DEMO_PASSWORD);
        screens.click(login, R.id.btn_login);
        // Returns only after the login reply has made the app start MainTabActivity, so the
        // session is already set for the assertions below.
        screens.follow(MainTabActivity.class);
        assertTrue(login.isFinishing());
        // SessionManager is a singleton holding the user from the login reply.
        assertEquals(StubServer.DEMO_PHONE, SessionManager.getInstance().getUser().getMobile());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        screens.launchAndAgree();
        LoginActivity login = screens.follow(LoginActivity.class);
        screens.type(login, R.id.et_username, StubServer.DEMO_PHONE);
        screens.type(login, R.id.et_password, "wrong-password");
        screens.click(login, R.id.btn_login);
        // The login button becoming enabled again is taken as the sign that the server's reply has
        // been handled.
        screens.waitFor("the reply", () -> login.findViewById(R.id.btn_login).isEnabled());
        assertEquals("用户名或密码错误", screens.toast());
        assertFalse(login.isFinishing());
        // A failed login must not open any screen.
        screens.assertNoScreenStarted();
    }

    @Test
    public void emptyFieldIsRefused() {
        screens.launchAndAgree();
        LoginActivity login = screens.follow(LoginActivity.class);
        // performClick ignores the enabled state, so the click below still reaches the login
        // handler, which must refuse the empty name with a toast.
        screens.type(login, R.id.et_username, "");
        screens.type(login, R.id.et_password, StubServer.DEMO_PASSWORD);
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        screens.click(login, R.id.btn_login);
        assertEquals("用户名不可为空", screens.toast());
        screens.type(login, R.id.et_username, StubServer.DEMO_PHONE);
        // A valid phone with a five-character password still leaves the login button disabled.
        screens.type(login, R.id.et_password, "12345");
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void savedSessionOpensMainTabDirectly() {
        String phone = Screens.newPhone();
        // Creates the account directly in the server state with a hashed password, without going
        // through the sign-up screens.
        String userId = screens.newAccount(phone, "pass1234");
        screens.launchAndAgree();
        LoginActivity login = screens.follow(LoginActivity.class);
        screens.type(login, R.id.et_username, phone);
        screens.type(login, R.id.et_password, "pass1234");
        screens.click(login, R.id.btn_login);
        screens.follow(MainTabActivity.class);
        // the log-in and MainTab's auto-login in onStart
        screens.waitFor("auto-login", () -> screens.server.state().sessionCount(userId) == 2);
        screens.closeAll();

        // a later start: the session is restored from storage (as NCApplication does), the server's have ended
        screens.server.state().endSessions(userId);
        // Re-initialising SessionManager with the application reloads the saved user before the
        // second launch.
        SessionManager.init(screens.app);
        screens.launchAndAgree();
        // With a restored session, launchAndAgree leads straight to MainTabActivity and no login
        // screen appears.
        screens.follow(MainTabActivity.class);
        screens.waitFor("auto-login", () -> screens.server.state().sessionCount(userId) == 1);
        assertEquals(userId, SessionManager.getInstance().getUser().getUserId());
    }
}
