/*
 * Walks the password-reset screens in order, starting from LoginActivity's find-password link. The
 * first screen requests an SMS code for the phone, the next checks that code, and the last sets
 * the new password. The code typed is the one StubServer recorded for the phone, so no real SMS is
 * involved. Afterwards the login screen still open beneath must hold the phone, reject the old
 * password, and log the same user id in with the new one.
 */
package com.pridarix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.ui.FindPasswordActivity;
import com.pridarix.ui.FindPasswordForFetchIdentifyCodeActivity;
import com.pridarix.ui.FindPasswordForMatchIdentifyCodeActivity;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.MainTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;

/** Job 5: reset the password with the code the server sent; the new password then logs in. */
@RunWith(ServerTestRunner.class)
public class PasswordResetTest {
    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void resetPasswordThenLogIn() {
        String phone = Screens.newPhone();
        // The account starts with the old password, which must stop working after the reset.
        String userId = screens.newAccount(phone, "pass1234");
        screens.launchAndAgree();
        LoginActivity login = screens.follow(LoginActivity.class);
        screens.click(login, R.id.txt_find_pwd);

        FindPasswordForFetchIdentifyCodeActivity fetch = screens.follow(FindPasswordForFetchIdentifyCodeActivity.class);
        screens.type(fetch, R.id.edit_phone, phone);
        screens.click(fetch, R.id.btn_next_step);

        FindPasswordForMatchIdentifyCodeActivity match = screens.follow(FindPasswordForMatchIdentifyCodeActivity.class);
        // Types the code the server issued for this phone.
        screens.type(match, R.id.et_code, screens.server.lastSmsCode(phone));
        screens.click(match, R.id.btn_submit);

        FindPasswordActivity reset = screens.follow(FindPasswordActivity.class);
        assertEquals(phone, screens.text(reset, R.id.tv_phone));
        screens.type(reset, R.id.et_password, "newpass99");
        screens.type(reset, R.id.et_password_confrim, "newpass99");
        screens.click(reset, R.id.btn_confrim);
        // The reset screen finishing is the sign that the server accepted the new password.
        screens.waitFor("the reset", reset::isFinishing);
        assertEquals("设置新密码成功", screens.toast());

        // back on the login screen, which now holds the phone: the old password fails, the new one works
        assertEquals(phone, screens.text(login, R.id.et_username));
        screens.type(login, R.id.et_password, "pass1234");
        screens.click(login, R.id.btn_login);
        screens.waitFor("the reply", () -> login.findViewById(R.id.btn_login).isEnabled());
        // A rejected password shows the same toast as in the wrong-password login test.
        assertEquals("用户名或密码错误", screens.toast());
        screens.type(login, R.id.et_password, "newpass99");
        screens.click(login, R.id.btn_login);
        screens.follow(MainTabActivity.class);
        assertEquals(userId, SessionManager.getInstance().getUser().getUserId());
        assertTrue(login.isFinishing());
    }
}
