/*
 * Drives the account-security pages end to end against the stub server: it creates an account,
 * logs in, opens the security list from settings, then walks each flow screen by screen. The flows
 * are changing the phone with an SMS code, binding a mail address with a mailed code, and changing
 * the password. Each flow is checked on both sides: the toasts and screen state in the app, and
 * the stored account on the server. A wrong code or a wrong old password is tried before the right
 * one, to show that a rejected attempt leaves the server record as it was. The shared `screens`
 * helper carries every step.
 */
package com.pridarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.model.BaseDataItem;
import com.pridarix.ui.BindingEmailActivity;
import com.pridarix.ui.BindingEmailForFetchIdentifyCodeActivity;
import com.pridarix.ui.BindingEmailForMatchIdentifyCodeActivity;
import com.pridarix.ui.BindingPhoneActivity;
import com.pridarix.ui.BindingPhoneForFetchIdentifyCodeActivity;
import com.pridarix.ui.BindingPhoneForMatchIdentifyCodeActivity;
import com.pridarix.ui.ConfigurationActivity;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.ModifyPasswordActivity;
import com.pridarix.ui.SecurityAccountActivity;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Account;
import stubserver.Crypto;
import stubserver.ServerTestRunner;

/**
 * Job 3, from the launcher through the settings: the security list shows phone, mail and password;
 * change the phone (code from the server), bind the mail (code mailed by the server), change the
 * password (then the app logs out to Login).
 */
@RunWith(ServerTestRunner.class)
public class SecurityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own helper; the helper's
     * screens are closed after each test.
     */
    private final AccountScreens screens = new AccountScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void phoneIsChangedWithTheSmsCode() {
        // The password given here must match the "secret1" that `openSecurity` logs in with.
        Account account = screens.newAccount("secret1");
        String oldPhone = account.mobile;
        SecurityAccountActivity security = openSecurity(account);
        // The three rows are phone (0), mail (1) and password (2); the other tests click by these
        // positions.
        assertEquals(3, rows(security).getCount());
        assertEquals(oldPhone, label(security, 0));
        screens.clickRow(security, R.id.list_view, 0);
        BindingPhoneActivity entry = screens.follow(BindingPhoneActivity.class);
        assertEquals("您的手机号 " + oldPhone, screens.text(entry, R.id.tv_phone));
        screens.click(entry, R.id.btn_bind);
        // The entry screen finishes itself as it hands over to the fetch screen.
        assertTrue(entry.isFinishing());

        BindingPhoneForFetchIdentifyCodeActivity fetch = screens.follow(BindingPhoneForFetchIdentifyCodeActivity.class);
        screens.type(fetch, R.id.et_phone, "1234");
        // Four digits are too few for a phone number, so the next button stays disabled.
        assertFalse(fetch.findViewById(R.id.btn_next).isEnabled());
        screens.type(fetch, R.id.et_phone, oldPhone);
        screens.click(fetch, R.id.btn_next);
        // The toast is checked with no wait, so the same-number check has to run in the app before
        // any server request.
        assertEquals("更换的手机号不能与当前的手机号一致", screens.toast());
        // The suffix is zero-padded to eight digits: for example, nextInt returning 4821 gives
        // "13500004821", which is eleven digits.
        String newPhone = "135" + String.format("%08d", new Random().nextInt(100000000));
        screens.type(fetch, R.id.et_phone, newPhone);
        screens.click(fetch, R.id.btn_next);

        BindingPhoneForMatchIdentifyCodeActivity match = screens.follow(BindingPhoneForMatchIdentifyCodeActivity.class);
        assertTrue(fetch.isFinishing());
        // The stub server records each code it sends, so the test reads the real code instead of
        // intercepting an SMS.
        String code = screens.server.lastSmsCode(newPhone);
        assertEquals("验证码已通过短信发送到" + newPhone, screens.text(match, R.id.tv_code_hint));
        // The wrong code always differs from the real one: "111111" if the real code is "000000",
        // otherwise "000000".
        screens.type(match, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        screens.click(match, R.id.btn_confirm);
        screens.waitFor("the reply", () -> "验证码错误".equals(screens.toast()));
        assertFalse(match.isFinishing());
        // The server's account keeps the old number after the rejected code.
        assertEquals(oldPhone, account.mobile);

        screens.type(match, R.id.et_code, code);
        screens.click(match, R.id.btn_confirm);
        screens.waitFor("the binding", match::isFinishing);
        assertEquals("绑定成功", screens.toast());
        assertEquals(newPhone, account.mobile);
        assertEquals(newPhone, SessionManager.getInstance().getUser().getMobile());
        // Cycling the security screen through pause, stop, restart and resume stands in for
        // returning to it; the next assertion expects the list to be refreshed by that cycle.
        screens.controller(security).pause().stop().restart().resume();
        assertEquals(newPhone, label(security, 0));
    }

    @Test
    public void mailIsBoundWithTheMailedCode() {
        Account account = screens.newAccount("secret1");
        SecurityAccountActivity security = openSecurity(account);
        assertEquals("未绑定", label(security, 1));
        screens.clickRow(security, R.id.list_view, 1);
        BindingEmailActivity entry = screens.follow(BindingEmailActivity.class);
        assertEquals("您还没绑定邮箱地址", screens.text(entry, R.id.email_tip_text));
        screens.click(entry, R.id.ok_button);

        BindingEmailForFetchIdentifyCodeActivity fetch = screens.follow(BindingEmailForFetchIdentifyCodeActivity.class);
        // Neither a phone number nor an address with no domain counts as a mail address, so next
        // stays disabled for both.
        screens.type(fetch, R.id.et_email, "13612345678");
        assertFalse(fetch.findViewById(R.id.btn_next).isEnabled());
        screens.type(fetch, R.id.et_email, "me@");
        assertFalse(fetch.findViewById(R.id.btn_next).isEnabled());
        // The address is built from the user id, so each fresh account gets its own address.
        String mail = "u" + account.userId + "@example.com";
        screens.type(fetch, R.id.et_email, mail);
        assertTrue(fetch.findViewById(R.id.btn_next).isEnabled());
        screens.click(fetch, R.id.btn_next);

        BindingEmailForMatchIdentifyCodeActivity match = screens.follow(BindingEmailForMatchIdentifyCodeActivity.class);
        String code = screens.server.state().lastMailCode(mail);
        screens.type(match, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        screens.click(match, R.id.btn_confirm);
        screens.waitFor("the reply", () -> "验证码错误".equals(screens.toast()));
        // The mail field on the server stays empty after the wrong code.
        assertEquals("", account.email);

        screens.type(match, R.id.et_code, code);
        screens.click(match, R.id.btn_confirm);
        screens.waitFor("the binding", match::isFinishing);
        assertEquals(mail, account.email);
        assertEquals(mail, SessionManager.getInstance().getUser().getEmail());
        screens.controller(security).pause().stop().restart().resume();
        assertEquals(mail, label(security, 1));
    }

    @Test
    public void passwordIsChangedOnlyWithTheRightOldOneThenTheAppLogsOut() {
        Account account = screens.newAccount("secret1");
        SecurityAccountActivity security = openSecurity(account);
        screens.clickRow(security, R.id.list_view, 2);
        // The request is captured without starting the screen and then started by hand, so the
        // same Intent can be handed back as the result later on.
        Intent request = screens.next(ModifyPasswordActivity.class);
        ModifyPasswordActivity modify = (ModifyPasswordActivity) screens.start(request);
        // With all three fields empty, submit is disabled.
        assertFalse(modify.findViewById(R.id.submit_button).isEnabled());

        screens.type(modify, R.id.old_password_input, "secret1");
        screens.type(modify, R.id.new_password_input, "newpass1");
        screens.type(modify, R.id.confirm_password_input, "newpass2");
        screens.click(modify, R.id.submit_button);
        // The mismatch is caught in the app: the toast appears without waiting for a server reply.
        assertEquals("两次新密码不一致", screens.toast());

        screens.type(modify, R.id.old_password_input, "wrong99");
        // The new-password field still holds "newpass1", so only the old password is wrong on this
        // attempt.
        screens.type(modify, R.id.confirm_password_input, "newpass1");
        screens.click(modify, R.id.submit_button);
        screens.waitFor("the reply", () -> "原密码错误".equals(screens.toast()));
        assertFalse(modify.isFinishing());
        // The server stores the hash of user id plus password; it still matches "secret1" after
        // the rejected attempt.
        assertEquals(Crypto.hash(account.userId + "secret1"), account.passwordHash);

        screens.type(modify, R.id.old_password_input, "secret1");
        screens.click(modify, R.id.submit_button);
        screens.waitFor("the change", modify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        assertEquals(Crypto.hash(account.userId + "newpass1"), account.passwordHash);

        // back on the security list: the app logs out (ForceOfflineService) to the login screen
        shadowOf(security).receiveResult(request, Activity.RESULT_OK, null);
        screens.idle();
        assertTrue(security.isFinishing());
        // The forced-offline step is run explicitly before the login screen can be followed.
        screens.runForceOffline();
        screens.follow(LoginActivity.class);
    }

    /**
     * Logs in with "secret1", so each account passed in must have been created with that password.
     */
    private SecurityAccountActivity openSecurity(Account account) {
        ConfigurationActivity settings = screens.openSettings(screens.logIn(account, "secret1"));
        screens.click(settings, R.id.security_layout);
        return screens.follow(SecurityAccountActivity.class);
    }

    private static ListAdapter rows(SecurityAccountActivity security) {
        return ((ListView) security.findViewById(R.id.list_view)).getAdapter();
    }

    private static String label(SecurityAccountActivity security, int position) {
        // Each adapter item is a BaseDataItem; its label is the text the row shows.
        return ((BaseDataItem) rows(security).getItem(position)).getLabel();
    }
}
