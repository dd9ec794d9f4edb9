/*
 * Checks the first start through the manifest's launcher activity, using Screens to start screens,
 * follow the intents the app fires and run the main looper. The first test opens both links in the
 * privacy dialog and checks the page each one loads. It then agrees, grants the requested
 * permissions and expects LoginActivity, and launches again to confirm the dialog is gone. The
 * second test taps disagree and expects the splash to finish without starting any screen.
 */
package com.pridarix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.SplashActivity;
import com.pridarix.ui.UserPrivacyActivity;
import com.pridarix.ui.UserProtocolsActivity;

import app.config.ServerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerTestRunner;

/** Job 1: a first start shows the privacy dialog; "agree" asks for the permissions and goes on, "disagree" closes. */
@RunWith(ServerTestRunner.class)
public class LauncherTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own Screens
     * and its own list of started controllers.
     */
    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        // Runs after each test, even a failed one, so an activity left open cannot affect the next
        // test's launch.
        screens.closeAll();
    }

    @Test
    public void privacyDialogAgreeAndPermissionsOpenLogin() {
        Activity splash = screens.launch();
        assertTrue(splash instanceof SplashActivity);
        // Returns the most recently shown dialog, or null if the splash showed none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no privacy dialog", dialog);
        assertTrue(dialog.isShowing());

        // the two links of the text open the privacy and protocol pages
        TextView description = dialog.findViewById(R.id.tvDescription);
        Spanned text = (Spanned) description.getText();
        // Collects every ClickableSpan in the whole text. The test takes index 0 as the privacy
        // link and index 1 as the protocol link.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The span's click starts an activity. follow then starts that activity, and its WebView
        // must have loaded the configured URL.
        links[0].onClick(description);
        WebView page = screens.follow(UserPrivacyActivity.class).findViewById(R.id.wv_commonwebview);
        assertEquals(ServerConfig.getPrivacyUrl(), shadowOf(page).getLastLoadedUrl());
        links[1].onClick(description);
        page = screens.follow(UserProtocolsActivity.class).findViewById(R.id.wv_commonwebview);
        assertEquals(ServerConfig.getAgreementUrl(), shadowOf(page).getLastLoadedUrl());

        // performClick returns true only if a click listener ran, so a tvAgree with no listener
        // fails here.
        assertTrue(dialog.findViewById(R.id.tvAgree).performClick());
        assertFalse(dialog.isShowing());
        // Robolectric records the permission request but never answers it, so the test grants the
        // permissions and delivers the result itself.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull("no permissions asked", request);
        assertEquals(3, request.requestedPermissions.length);
        shadowOf(screens.app).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);   // PERMISSION_GRANTED is 0
        screens.follow(LoginActivity.class);

        // a later start skips the dialog and, with the permissions held, goes straight on
        ShadowDialog.reset();
        screens.launch();
        // The agreement given in the first launch must still hold, because no dialog may appear
        // now.
        assertNull(ShadowDialog.getLatestDialog());
        screens.follow(LoginActivity.class);
    }

    @Test
    public void disagreeCloses() {
        Activity splash = screens.launch();
        // The click's effect is checked directly, without running the looper first.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tvDisagree).performClick());
        assertTrue(splash.isFinishing());
        // Permission intents carry no component and are allowed. Any intent that names a screen
        // fails the test.
        screens.assertNoScreenStarted();
    }
}
