/*
 * Exercises the settings screen and push registration against the stub server. Logout is confirmed
 * in a dialog and run through the forced-offline step; the test then checks the stored account,
 * the stopped VOIP service and the server's count of logouts. Push registration on the server is
 * keyed by device id and is followed through login, logout and a second user's login. Other tests
 * cover today's log file and its upload, the pages that settings opens, and clearing the image
 * cache after an avatar has been loaded into it. The small helpers read the server state and the
 * screen, and they confirm dialogs.
 */
package com.pridarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenlanix.voip.service.VOIPService;
import com.obvora.model.conference.SessionManager;
import com.fenlanix.voip.util.AccountStore;
import com.pridarix.R;
import com.pridarix.glide.GlideCache;
import com.pridarix.ui.AboutUsActivity;
import com.pridarix.ui.AvatarActivity;
import com.pridarix.ui.ConfigurationActivity;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.PermissionSelfStartActivity;
import com.pridarix.ui.PersonInfoActivity;
import com.pridarix.ui.SecurityAccountActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import app.logging.DeviceUtil;
import app.net.callback.ProgressEndCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Account;
import stubserver.ServerTestRunner;

/**
 * Job 4, from the launcher through the "me" tab: the push registration follows login and logout; the settings screen logs out through
 * ForceOfflineService back to Login, uploads today's log, clears the image cache and opens its pages.
 */
@RunWith(ServerTestRunner.class)
public class SettingsTest {
    /**
     * A new helper for each test, closed in tearDown.
     */
    private final AccountScreens screens = new AccountScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void logoutClearsTheAccountAndOpensLogin() {
        Account account = screens.newAccount("secret1");
        MainTabActivity main = screens.logIn(account, "secret1");
        // The count is taken before logout, so the later wait looks for exactly one more logout
        // rather than for a fixed total.
        long logouts = logouts();
        ConfigurationActivity settings = screens.openSettings(main);
        screens.click(settings, R.id.logout_button);
        confirm();
        assertTrue(settings.isFinishing());

        screens.runForceOffline();
        screens.follow(LoginActivity.class);
        // The main tab is finished along with settings once the forced-offline step has run.
        assertTrue(main.isFinishing());
        assertNull(AccountStore.loadAccount(screens.app));
        // The app asks for the VOIP service to be stopped on logout; Robolectric records that
        // request as the next stopped service.
        assertEquals(VOIPService.class.getName(), shadowOf(screens.app).getNextStoppedService().getComponent().getClassName());
        // The server's logout call completes asynchronously, so the test polls the server log.
        screens.waitFor("the server's logout", () -> logouts() == logouts + 1);
    }

    @Test
    public void pushRegistrationFollowsLoginAndLogout() throws Exception {
        Account account = screens.newAccount("secret1");
        MainTabActivity main = screens.logIn(account, "secret1");
        String devid = DeviceUtil.getDeviceId(screens.app);
        // The registration is JSON text on the server; this substring check waits until the alias
        // equals the logged-in user id.
        screens.waitFor("the push registration", () -> registration(devid).contains("\"alias\":\"" + account.userId + "\""));
        JSONObject reg = new JSONObject(registration(devid));
        assertEquals(MiPushClient.getRegId(screens.app), reg.getString("token"));
        assertTrue(reg.getString("vendor"), reg.getString("vendor").startsWith("xiaomi_"));

        screens.click(screens.openSettings(main), R.id.logout_button);
        confirm();
        // After logout the server holds no registration for the device, so the helper returns "".
        screens.waitFor("the registration's removal", () -> registration(devid).isEmpty());

        // another user logs in in the same run of the app: push registers the token under them
        screens.runForceOffline();
        LoginActivity login = screens.follow(LoginActivity.class);
        Account other = screens.newAccount("secret2");
        screens.type(login, R.id.et_username, other.mobile);
        screens.type(login, R.id.et_password, "secret2");
        screens.click(login, R.id.btn_login);
        screens.follow(MainTabActivity.class);
        // The device id stays the same within one run of the app, so the same registration record
        // is re-aliased to the second user.
        screens.waitFor("the other user's registration", () -> registration(devid).contains("\"alias\":\"" + other.userId + "\""));
    }

    @Test
    public void todaysLogIsUploadedAndPagesOpen() throws Exception {
        Account account = screens.newAccount("secret1");
        ConfigurationActivity settings = screens.openSettings(screens.logIn(account, "secret1"));
        // the user leaves the app a moment: the system trims its memory, which the app logs as a warning
        screens.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Today's log sits in external cache under "logs", named by the date as yyyyMMdd plus
        // ".log".
        File today = new File(new File(screens.app.getExternalCacheDir(), "logs"),
                new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        String logged = new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8);
        // The trim warning must be the last line written to today's log.
        assertTrue(logged, logged.endsWith(" W/APP: onTrimMemory 20\n"));

        screens.click(settings, R.id.log_upload_button);
        // The server keeps uploaded logs under names that begin with "android_" plus the user id
        // plus "_".
        String name = "android_" + account.userId + "_";
        screens.waitFor("the log upload", () -> !screens.server.state().uploadedLogs(name).isEmpty());
        // The upload has to start with everything that was on disk when the log was read above.
        assertTrue(screens.server.state().uploadedLogs(name).get(0).startsWith(logged));
        screens.waitFor("the done dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // All three pages are opened from the same settings screen, one after another.
        screens.click(settings, R.id.self_start_permission_layout);
        screens.follow(PermissionSelfStartActivity.class);
        screens.click(settings, R.id.about_us_layout);
        screens.follow(AboutUsActivity.class);
        screens.click(settings, R.id.security_layout);
        screens.follow(SecurityAccountActivity.class);
    }

    @Test
    public void clearingTheImageCacheShowsTheClearedSize() throws Exception {
        Account account = screens.newAccount("secret1");
        MainTabActivity main = screens.logIn(account, "secret1");
        // The size text before any image is cached, used as the baseline for the change.
        String empty = GlideCache.getInstance().getCacheSize(screens.app);
        // an avatar that the profile shows full size, through Glide
        boolean[] uploaded = {false};
        SessionManager.getInstance().uploadAvatar(AvatarTest.photo(screens.app), new ProgressEndCallback() {
            @Override
            public void onComplete() {
                uploaded[0] = true;
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
            }
        });
        screens.waitFor("the avatar upload", () -> uploaded[0]);
        screens.openFromMe(main, R.id.info_wrapper);
        PersonInfoActivity info = screens.follow(PersonInfoActivity.class);
        ListView list = info.findViewById(R.id.list_view);
        // The row is built fresh with no convertView; performClick returns true only if the avatar
        // has a click listener.
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.iv_avatar).performClick());
        screens.follow(AvatarActivity.class);
        screens.waitFor("the image in Glide's disk cache",
                () -> !empty.equals(GlideCache.getInstance().getCacheSize(screens.app)));

        ConfigurationActivity settings = screens.openSettings(main);
        String loaded = mark(settings);
        // The message shows the size actually read if it still equals the empty baseline.
        assertFalse(loaded, empty.equals(loaded));
        screens.click(settings, R.id.cache_layout);
        confirm();
        // Clearing runs asynchronously, so the test polls until the row shows "0B".
        screens.waitFor("the cleared size", () -> "0B".equals(mark(settings)));
    }

    /** The device's push registration on the server, "" when there is none. */
    private String registration(String devid) {
        String reg = screens.server.state().pushRegistration(devid);
        return reg == null ? "" : reg;
    }

    /** How many logouts the server has accepted. */
    private long logouts() {
        // Counts the server log lines that record an accepted logout.
        return screens.server.state().log().stream().filter(line -> line.endsWith("POST /phone_logout -> 200 {}")).count();
    }

    /** The size the cache row shows. */
    private static String mark(ConfigurationActivity settings) {
        return ((TextView) settings.findViewById(R.id.cache_layout).findViewById(R.id.item_mark_text_view)).getText().toString();
    }

    /** Taps the positive button of the dialog on screen. */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        // performClick returns true only when the button has a listener; idle then runs the work
        // the click posted.
        assertTrue(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        screens.idle();
    }
}
