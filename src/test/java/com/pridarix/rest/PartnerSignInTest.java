package com.pridarix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.obvora.model.AuthRequest2;
import com.obvora.model.DcxgUser;
import com.obvora.model.conference.SessionManager;
import com.pridarix.ui.DCXGAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.ServerTestRunner;

/**
 * The partner sign-in screen, opened with the Intent DCXGAuthActivity.start builds. The
 * manifest declares no supportIntegration meta-data, so the screen turns the caller away and no one
 * is signed in.
 */
@RunWith(ServerTestRunner.class)
public class PartnerSignInTest {

    @Test
    public void partnerCallIsRefusedWithoutIntegration() {
        Application app = RuntimeEnvironment.getApplication();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DCXGAuthActivity.start(caller, new DcxgUser("p-1", "partner-token"),
                new AuthRequest2("app-token", "u-1", "appid-1"), "Acme", "13900000001");
        ShadowActivity.IntentForResult sent = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(0x100, sent.requestCode);
        assertEquals(sent.intent, shadowOf(app).getNextStartedActivity());

        // The manifest as it is: the integration check refuses (0x2400, no reason).
        DCXGAuthActivity refused = Robolectric.buildActivity(DCXGAuthActivity.class, sent.intent).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals(0x2400, shadowOf(refused).getResultCode());
        assertNull(shadowOf(refused).getResultIntent());

        // Nothing signed in, no force-offline started, no main screen opened.
        assertTrue(TextUtils.isEmpty(SessionManager.getInstance().getUser().getUserId()));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
