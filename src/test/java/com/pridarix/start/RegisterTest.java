/*
 * Signs up through the three registration screens reached from LoginActivity's register link:
 * phone entry, SMS code check, then name and password. The code typed is the one StubServer
 * recorded for the phone. After submitting, the login screen left below logs the new account in.
 * SessionManager must then hold the new phone and nickname, and the registration screen must be
 * finishing.
 */
package com.pridarix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.RegisterActivity;
import com.pridarix.ui.RegisterForFetchIdentifyCodeActivity;
import com.pridarix.ui.RegisterForMatchIdentifyCodeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;

/** Job 4: sign-up by phone with the code the server sent; the new account is logged in. */
@RunWith(ServerTestRunner.class)
public class RegisterTest {
    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void registerWithServerCodeLogsIn() {
        String phone = Screens.newPhone();
        screens.launchAndAgree();
        LoginActivity login = screens.follow(LoginActivity.class);
        screens.click(login, R.id.txt_register);

        RegisterForFetchIdentifyCodeActivity fetch = screens.follow(RegisterForFetchIdentifyCodeActivity.class);
        // newPhone returns eleven digits, so the ten-character prefix is one digit short and must
        // keep the next button disabled.
        screens.type(fetch, R.id.phone_input, phone.substring(0, 10));
        assertFalse(fetch.findViewById(R.id.next_button).isEnabled());
        screens.type(fetch, R.id.phone_input, phone);
        screens.click(fetch, R.id.next_button);

        RegisterForMatchIdentifyCodeActivity match = screens.follow(RegisterForMatchIdentifyCodeActivity.class);
        // The code screen's message must end with the phone the code was sent to.
        assertTrue(screens.text(match, R.id.message_view).endsWith(phone));
        // Types the code the server issued for this phone.
        screens.type(match, R.id.code_input, screens.server.lastSmsCode(phone));
        screens.click(match, R.id.btn_submit);

        RegisterActivity register = screens.follow(RegisterActivity.class);
        screens.type(register, R.id.name_input, "新用户");
        screens.type(register, R.id.password_input, "pass1234");
        screens.click(register, R.id.submit_button);

        // the login screen below takes the new account and logs in with it
        screens.follow(MainTabActivity.class);
        // Phone and nickname come from the login reply, proving the new account was the one logged
        // in.
        assertEquals(phone, SessionManager.getInstance().getUser().getMobile());
        assertEquals("新用户", SessionManager.getInstance().getUser().getNickname());
        assertTrue(register.isFinishing());
    }
}
