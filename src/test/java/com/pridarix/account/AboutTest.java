/*
 * Drives the about screen, opened after logging in a fresh account, through its update check, its
 * download and install, and its links to the agreement, privacy, market and feedback pages.
 * Releases are published to the server with SettingsApi on the app's channel, with a version code
 * one above the app's own for an update or equal to it for none. tearDown closes the screens and
 * publishes an equal version, so later tests are offered no update. nextIntent waits for the next
 * started activity and takes it.
 */
package com.pridarix.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;

import com.pridarix.R;
import com.pridarix.ui.AboutUsActivity;
import com.pridarix.ui.FeedbackFAQActivity;
import com.pridarix.ui.UserPrivacyActivity;
import com.pridarix.ui.UserProtocolsActivity;
import com.pridarix.ui.widget.dialog.ProgressDialog2;

import app.config.ServerConfig;
import app.logging.SystemUtils;
import app.notify.ChannelUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ServerTestRunner;
import stubserver.SettingsApi;

/** Job 5, from the launcher through the settings: the about screen shows the version, checks for an update (a newer one is downloaded) and opens its pages. */
@RunWith(ServerTestRunner.class)
public class AboutTest {
    /**
     * Each test gets a fresh AccountScreens, which holds the application, the server and the
     * screen helpers.
     */
    private final AccountScreens screens = new AccountScreens();

    @After
    public void tearDown() {
        screens.closeAll();
        // leave the channel with a release that is not newer, so that other screens offer no update
        SettingsApi.publish(screens.server, ChannelUtil.getUmengChannel(screens.app),
                SystemUtils.getVersionCode(screens.app), "current", "", new byte[]{1});
    }

    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        // Mounted storage is needed because the package is downloaded under the external storage
        // directory, where the test reads it back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AboutUsActivity about = screens.openAbout(screens.logIn(screens.newAccount("secret1"), "secret1"));
        // a newer release is published while the app runs
        byte[] apk = new byte[50000];
        // 50,000 random bytes published as the package, so the file comparison below checks every
        // byte.
        new Random().nextBytes(apk);
        // A version code one above the app's makes this release newer, so the check offers it.
        SettingsApi.publish(screens.server, ChannelUtil.getUmengChannel(screens.app),
                SystemUtils.getVersionCode(screens.app) + 1, "v9.9.9", "修复了一些问题", apk);
        // The version shown comes from the manifest, not from the published release.
        assertEquals("1.0 build 1", screens.text(about, R.id.tw_app_version));   // the manifest's version
        screens.click(about, R.id.tw_btn_check_update);
        // The toast is shown at once, before the server answers.
        assertEquals("正在检查……", screens.toast());
        // The offer arrives only after the server's reply, so the test waits for it.
        screens.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the published release notes.
        assertEquals("修复了一些问题", shadowOf(offer).getMessage().toString());
        // performClick returns true only when a click listener ran.
        assertTrue(offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        screens.idle();

        // Accepting the offer leaves a ProgressDialog2 as the latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog2);
        // downloaded; installing needs the permission first, so its settings page opens
        Intent settings = nextIntent();
        // Without the install permission the first activity started is that permission's settings
        // page.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The file is named after the published version name, under the download folder.
        File file = new File(Environment.getExternalStorageDirectory(), "huixiang/download/v9.9.9");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // with the permission, the dialog's button installs the package
        shadowOf(screens.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted, this button of the progress dialog starts the install.
        assertTrue(progress.findViewById(R.id.cancelButton).performClick());
        Intent install = nextIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over through the app's FileProvider authority.
        assertEquals("com.pridarix.huixiang.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void currentVersionOrNoNetworkIsReported() {
        AboutUsActivity about = screens.openAbout(screens.logIn(screens.newAccount("secret1"), "secret1"));
        // An equal version code means no update; its name "v1.0" appears in the toast.
        SettingsApi.publish(screens.server, ChannelUtil.getUmengChannel(screens.app),
                SystemUtils.getVersionCode(screens.app), "v1.0", "", new byte[]{1});
        screens.click(about, R.id.tw_btn_check_update);
        screens.waitFor("the reply", () -> "已经是最新版本 v1.0".equals(screens.toast()));
        // No offer dialog may appear for the current version.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) screens.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check reports at once, so the toast is asserted without
        // waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        screens.click(about, R.id.tw_btn_check_update);
        assertEquals("网络不可用，请稍后再试", screens.toast());
    }

    @Test
    public void pagesAndFeedbackOpen() {
        AboutUsActivity about = screens.openAbout(screens.logIn(screens.newAccount("secret1"), "secret1"));
        screens.click(about, R.id.tw_btn_protocol);
        // Each page opens its own activity, whose web view must load the URL from ServerConfig.
        WebView page = screens.follow(UserProtocolsActivity.class).findViewById(R.id.wv_commonwebview);
        assertEquals(ServerConfig.getAgreementUrl(), shadowOf(page).getLastLoadedUrl());
        screens.click(about, R.id.tw_btn_policy);
        page = screens.follow(UserPrivacyActivity.class).findViewById(R.id.wv_commonwebview);
        assertEquals(ServerConfig.getPrivacyUrl(), shadowOf(page).getLastLoadedUrl());
        screens.click(about, R.id.tw_btn_download);
        // The download button opens the market page built from the package name.
        assertEquals("market://details?id=" + screens.app.getPackageName(), nextIntent().getDataString());
        screens.click(about, R.id.btn_feedback);
        screens.follow(FeedbackFAQActivity.class);
    }

    private Intent nextIntent() {
        // peek leaves the intent in place while waiting; the next line then takes it off the list.
        screens.waitFor("an activity start", () -> shadowOf(screens.app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screens.app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
