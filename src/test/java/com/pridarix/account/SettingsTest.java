package com.pridarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fenlanix.voip.service.VOIPService;
import com.fenlanix.voip.util.AccountStore;
import com.pridarix.R;
import com.pridarix.ui.AboutUsActivity;
import com.pridarix.ui.ConfigurationActivity;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.PermissionSelfStartActivity;
import com.pridarix.ui.SecurityAccountActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Account;
import stubserver.ServerTestRunner;

/**
 * Job 4, from the launcher through the "me" tab: the settings screen logs out through
 * ForceOfflineService back to Login, uploads the logs, clears the image cache and opens its pages.
 */
@RunWith(ServerTestRunner.class)
public class SettingsTest {
    private final AccountScreens screens = new AccountScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void logoutClearsTheAccountAndOpensLogin() {
        Account account = screens.newAccount("secret1");
        MainTabActivity main = screens.logIn(account, "secret1");
        long logouts = logouts();
        ConfigurationActivity settings = screens.openSettings(main);
        screens.click(settings, R.id.logout_button);
        confirm();
        assertTrue(settings.isFinishing());

        screens.runForceOffline();
        screens.follow(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertNull(AccountStore.loadAccount(screens.app));
        assertEquals(VOIPService.class.getName(), shadowOf(screens.app).getNextStoppedService().getComponent().getClassName());
        screens.waitFor("the server's logout", () -> logouts() == logouts + 1);
    }

    @Test
    public void logsAreUploadedAndPagesOpen() throws Exception {
        Account account = screens.newAccount("secret1");
        File logs = new File(screens.app.getExternalCacheDir(), "logs");
        logs.mkdirs();
        try (FileWriter w = new FileWriter(new File(logs, "app.log"))) {
            w.write("a line of today's log\n");
        }
        ConfigurationActivity settings = screens.openSettings(screens.logIn(account, "secret1"));

        screens.click(settings, R.id.log_upload_button);
        String uploaded = "log uploaded: android_" + account.userId + "_";
        screens.waitFor("the log upload",
                () -> screens.server.state().log().stream().anyMatch(line -> line.contains(uploaded)));
        screens.waitFor("the done dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        screens.click(settings, R.id.cache_layout);
        confirm();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screens.click(settings, R.id.self_start_permission_layout);
        screens.follow(PermissionSelfStartActivity.class);
        screens.click(settings, R.id.about_us_layout);
        screens.follow(AboutUsActivity.class);
        screens.click(settings, R.id.security_layout);
        screens.follow(SecurityAccountActivity.class);
    }

    /** How many logouts the server has accepted. */
    private long logouts() {
        return screens.server.state().log().stream().filter(line -> line.endsWith("POST /phone_logout -> 200 {}")).count();
    }

    /** Taps the positive button of the dialog on screen. */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        screens.idle();
    }
}
