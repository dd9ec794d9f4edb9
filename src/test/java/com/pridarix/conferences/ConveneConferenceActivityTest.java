/*
 * Tests the screen that convenes an instant conference. open starts it the way the app does, from
 * a plain host activity, and builds it from the intent that was started. With a trial grant, OK
 * creates the conference on the server and opens the live room with its id. Without a grant, the
 * recharge offer appears and no conference is created. The tests also cover the subject field
 * switching the button and an expired session causing a logout broadcast.
 */
package com.pridarix.conferences;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.conferences.ConferenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridarix.R;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.ui.ProductActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.ConveneConferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** Job 1: convening an instant conference opens the live room; without a trial or a plan the recharge screen is offered. */
@RunWith(ServerTestRunner.class)
public class ConveneConferenceActivityTest {
    private Account owner;

    @Before
    public void setUp() {
        owner = newAccount("召集人");
        // Logged in for every test, but the grant is given per test, so the recharge test sees the
        // account without one.
        login(owner);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        clearStarted();
    }

    private ConveneConferenceActivity open() {
        // start needs a calling activity: a bare Activity built by Robolectric serves as one, and
        // the intent it started is then used to build the screen.
        ConveneConferenceActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = waitForStarted(ConveneConferenceActivity.class);
        ActivityController<ConveneConferenceActivity> c = Robolectric.buildActivity(ConveneConferenceActivity.class, intent).setup();
        return c.get();
    }

    @Test
    public void subjectIsSentAndTheNewConferenceOpensInTheLiveRoom() {
        StubServer.shared().grant(owner, 0, 30);   // a trial: convening is behind it
        ConveneConferenceActivity activity = open();
        EditText subject = activity.findViewById(R.id.et_meeting_subject);
        // The subject starts filled from the account's nickname: 召集人 gives 召集人的会议.
        assertEquals("召集人的会议", subject.getText().toString());
        subject.setText("产品周会");
        activity.findViewById(R.id.btn_ok).performClick();

        // Read back from the intent that started the live room, then checked against the server's
        // record of the new conference.
        ConferenceArgument argument = argumentOf(waitForStarted(ConferenceMainTabActivity.class));
        Conferences.Conference c = conferences.get(argument.getConferenceId());
        assertNotNull(c);
        assertEquals("产品周会", c.subject);
        assertEquals("conference", c.type);
        assertEquals(owner, c.owner);
        assertEquals(owner.userId, argument.getUserId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptySubjectKeepsTheButtonOff() {
        ConveneConferenceActivity activity = open();
        EditText subject = activity.findViewById(R.id.et_meeting_subject);
        Button ok = activity.findViewById(R.id.btn_ok);
        subject.setText("");
        // The button follows the text: empty turns it off, a single character turns it on.
        assertEquals(false, ok.isEnabled());
        subject.setText("a");
        assertTrue(ok.isEnabled());
    }

    @Test
    public void aNewAccountOrTheDemoWithoutTrialIsOfferedToRecharge() {
        for (Account account : new Account[]{owner, demo()}) {   // accounts begin unpaid, with no trial
            // The owner's password is passed literally, and the demo account uses the server's
            // demo password.
            login(account, account == owner ? "pass1234" : StubServer.DEMO_PASSWORD);
            // Reset so getLatestDialog cannot return the dialog left by the previous pass of the
            // loop.
            ShadowDialog.reset();
            int before = conferences.all().size();
            ConveneConferenceActivity activity = open();
            activity.findViewById(R.id.btn_ok).performClick();
            waitFor("the recharge dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The count matches the one taken before the click, so refusing to convene created
            // nothing on the server.
            assertEquals(before, conferences.all().size());
            assertTrue(activity.findViewById(R.id.btn_ok).isEnabled());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent recharge = waitForStarted(ProductActivity.class);
            // The recharge screen receives the account's mobile under extra_phone.
            assertEquals(account.mobile, recharge.getStringExtra("extra_phone"));
        }
    }

    @Test
    public void anExpiredSessionLogsOut() {
        // A one-slot array lets the anonymous receiver report the broadcast to the test.
        final boolean[] loggedOut = new boolean[1];
        LocalBroadcastManager.getInstance(app()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                loggedOut[0] = true;
            }
        }, new android.content.IntentFilter("com.pridarix.ui.conference.ACTION_LOGOUT"));
        ConveneConferenceActivity activity = open();
        // Sessions end after the screen has opened, so only the convene request meets the expired
        // session.
        server.state().endSessions(owner.userId);
        activity.findViewById(R.id.btn_ok).performClick();
        waitFor("the logout", () -> loggedOut[0]);
        assertTrue(activity.isFinishing());
    }
}
