/*
 * Runs a SIP conference invite from the calling side to the ring screen. setUp creates a
 * conference, invites the invitee, records a ring on the server and logs the invitee in. It then
 * starts and binds the VoIP service with a SIP account built from that user and the server config,
 * registers the receiver for VoIP events, and registers a Bridge client under the invitation's
 * caller id. ring has the bridge call the invitee and waits until the ring screen shows the
 * conference. The tests then answer, reject, close or ignore the call, checking the server's
 * invitation state and the SIP events the bridge recorded.
 */
package com.pridarix.conferences;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.conferences.ConferenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenlanix.voip.ISipClientCallEvent;
import com.fenlanix.voip.ISipClientSipEvent;
import com.fenlanix.voip.ShadowNativeSipClient;
import com.fenlanix.voip.ShadowSipservice;
import com.fenlanix.voip.SipClient;
import com.fenlanix.voip.model.SipAccount;
import com.fenlanix.voip.receiver.EventIntentFilters;
import com.fenlanix.voip.service.VOIPService;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;
import com.pridarix.sip.CallRingActivity;
import com.pridarix.sip.receiver.SipBroadcastReceiver;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;

import app.config.ServerConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.ServerTestRunner;

/**
 * Job 6: a SIP invite to a conference reaches the invitee's phone through the VoIP layer (service and engine
 * stand-in), its broadcast opens the ring screen with the inviter's conference; reject answers 603.
 */
@RunWith(ServerTestRunner.class)
@Config(shadows = {ShadowSipservice.class, ShadowNativeSipClient.class})
public class IncomingInviteTest {
    // The ring screen's views, pinned in the layout to the numbers the screen uses.
    private static final int SUBJECT = 2131297513, REJECT = 2131297300, ANSWER = 2131296360;

    /** The conference bridge's side of the call, placed as the inviter's SIP account. */
    static class Bridge implements ISipClientSipEvent, ISipClientCallEvent {
        /**
         * Created, bound to this object for both kinds of events, and registered in the
         * constructor; if create fails, the test fails during setUp.
         */
        final SipClient client;
        /**
         * Holds only registration, answer, connection, failure and disconnect events; the last two
         * carry their code, as in failure 603, and the tests search for those strings.
         */
        final List<String> events = new ArrayList<>();

        Bridge(String user) {
            // Same field order as the invitee's account in setUp: the user is both name and SIP
            // account, the domain is the local host, and the proxy and ICE values are empty.
            client = new SipClient(new SipAccount(user, user, "127.0.0.1", "", user, "pw", "bridge", ""));
            assertTrue(client.create(app()));
            client.setsipevents(this);
            client.setcallevents(this);
            client.register("wifi");
        }

        /**
         * Only the callbacks that add to events record anything; the rest are required by the
         * interfaces and left empty.
         */
        @Override public void onRegistered() { events.add("registered"); }
        @Override public void onUnRegistered(int status) { }
        @Override public void onInvite(int callIndex, String callerUri, String callerId, String callerName, int media) { }
        @Override public void onMessage(String from, String to, String body, int userId) { }
        @Override public void onAddTrack(int userid, long callid, boolean audioplay, int mediatype) { }
        @Override public void onVideoSizeChange(int userId, long callid, int width, int height) { }
        @Override public void onUpdateTrackContent(int userId, long callid, int diff, String video) { }
        @Override public void onRemoveTrack(int userId, long callid) { }
        @Override public void onProceeding(int userId, int callid) { }
        @Override public void onAnswered(int userId) { events.add("answered"); }
        @Override public void onIdle(int userId) { }
        @Override public void onFailure(int userId, int error, String reason) { events.add("failure " + error); }
        @Override public void onConnected(int userId, int state) { events.add("connected"); }
        @Override public void onMediaEvent(int userId, int state) { }
        @Override public void onDisconnected(int userId, int type, String reason) { events.add("disconnected " + type); }
        @Override public void onVideoShareRequest(int userId, int diff) { }
        @Override public void onScreenShareRequest(int userId, int diff) { }
        @Override public void onRedirected(int userId, String finalurl) { }
    }

    private Account inviter, invitee;
    private Conferences.Conference conf;
    // The server's record of the ring: it stays ringing until the invitee accepts or rejects.
    private Conferences.Invitation invitation;
    private ServiceController<VOIPService> voip;
    private Bridge bridge;

    @Before
    public void setUp() {
        // Reset first so the service shadow carries nothing over from an earlier test.
        ShadowSipservice.reset();
        inviter = newAccount("邀请人");
        invitee = newAccount("被邀请人");
        conf = conferences.create(inviter, "紧急会议", "conference");
        conferences.invite(conf, invitee.userId, null, null, true);
        // Made after the invite; it gives the caller id the bridge registers as and the ring
        // screen must receive.
        invitation = conferences.ring(conf, inviter, invitee);

        login(invitee);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The invitee's phone: its SIP service registered with the account of the login, as the main screen
        // starts it; the receiver the manifest declares for the VoIP layer's events.
        UserInfo user = SessionManager.getInstance().getUser();
        // Built from the logged-in user and ServerConfig, so the service registers as the account
        // the bridge will call.
        SipAccount account = new SipAccount(user.getNickname(), user.getSipAccount(), ServerConfig.getSipDomain(),
                ServerConfig.getProxyServer(), user.getSipAccount(), user.getSipPassword(), "device-1", ServerConfig.getIceServer());
        Intent start = new Intent(app(), VOIPService.class).putExtra(VOIPService.KEY_SIP_ACCOUNT, account);
        // startCommand(0, 1) passes no flags and start id 1.
        voip = Robolectric.buildService(VOIPService.class, start).create().startCommand(0, 1);
        // Any bindService to VOIPService now gets this binder, so app code that binds talks to the
        // service built here.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), VOIPService.class),
                voip.get().onBind(start));
        app().registerReceiver(new SipBroadcastReceiver(), EventIntentFilters.createEventFilter(app(), 100));
        // The bridge registers as the invitation's caller id, which ring then checks in the
        // ringing intent.
        bridge = new Bridge(invitation.callerId);
        // Cleared after setup so no start made during setup satisfies a later wait.
        clearStarted();
    }

    @After
    public void tearDown() {
        // Destroying the service after each test stops it before the next test's setUp starts a
        // new one.
        voip.destroy();
    }

    private ActivityController<CallRingActivity> controller;

    /** The bridge calls the invitee; the broadcast of the VoIP layer opens the ring screen. */
    private CallRingActivity ring() {
        // The invitee's SIP address on the local host, as the bridge's own account uses.
        bridge.client.invite("sip:" + invitee.sipAccount + "@127.0.0.1", false);
        Intent ringing = waitForStarted(CallRingActivity.class);
        // The ringing intent must name the bridge's account as caller.
        assertEquals(invitation.callerId, ringing.getStringExtra("KEY_CALLER_ID"));
        controller = Robolectric.buildActivity(CallRingActivity.class, ringing).setup();
        CallRingActivity activity = controller.get();
        // The subject text and an enabled answer button together mean the screen has fetched the
        // invitation, so the tests' clicks act on loaded details.
        waitFor("the invitation's details", () -> "紧急会议".equals(((TextView) activity.findViewById(SUBJECT)).getText().toString())
                && activity.findViewById(ANSWER).isEnabled());
        return activity;
    }

    @Test
    public void theRingScreenShowsTheConferenceAndRejectAnswers603() {
        CallRingActivity activity = ring();
        activity.findViewById(REJECT).performClick();
        waitFor("the rejection", () -> "rejected".equals(invitation.state));
        // A 603 is accepted whether the bridge reports it as a disconnect or as a failure.
        waitFor("the 603", () -> bridge.events.contains("disconnected 603") || bridge.events.contains("failure 603"));
        assertTrue(activity.isFinishing());
        waitForStarted(MainTabActivity.class);
    }

    @Test
    public void acceptingOpensTheLiveConference() {
        CallRingActivity activity = ring();
        activity.findViewById(ANSWER).performClick();
        waitFor("the acceptance", () -> "accepted".equals(invitation.state));
        assertEquals(conf.id, argumentOf(waitForStarted(ConferenceMainTabActivity.class)).getConferenceId());
        assertTrue(activity.isFinishing());
    }

    /** Nobody answers: the ring stops by itself (the ring screen's minute, or the VoIP layer's own timeout). */
    @Test
    public void anUnansweredRingTimesOut() {
        CallRingActivity activity = ring();
        // Advancing the main looper 61 seconds passes the screen's one-minute limit without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(activity.isFinishing());
        waitForStarted(MainTabActivity.class);
        // The rest of the lifecycle is run so the screen's teardown can end the call, which the
        // bridge then reports.
        controller.pause().stop().destroy();
        waitFor("the end of the call", () -> bridge.events.stream().anyMatch(e -> e.startsWith("disconnected") || e.startsWith("failure")));
        // A timeout leaves the server's invitation at ringing, unlike reject or answer.
        assertEquals("ringing", invitation.state);
    }

    /** The ring screen goes away while the call still rings: the call is declined with 603. */
    @Test
    public void closingTheRingScreenWhileRingingDeclinesTheCall() {
        ring();
        // Finishing and destroying the screen while the call still rings must end the call with
        // 603.
        controller.get().finish();
        controller.pause().stop().destroy();
        waitFor("the 603", () -> bridge.events.contains("disconnected 603") || bridge.events.contains("failure 603"));
    }

    /** The invite notification's bare intent, opened after the ring is over: the screen closes to the main tab. */
    @Test
    public void theRingScreenWithoutACallClosesToTheMainTab() {
        // A bare intent with no caller id: the screen finishes during setup and opens the main
        // tab.
        controller = Robolectric.buildActivity(CallRingActivity.class, new Intent(app(), CallRingActivity.class)).setup();
        assertTrue(controller.get().isFinishing());
        waitForStarted(MainTabActivity.class);
        controller.pause().stop().destroy();
    }

    @Test
    public void anInvitationThatIsNoLongerValidIsRefused() {
        // Ending the conference first makes the invitation invalid before the call arrives; the
        // screen then finishes by itself and the call is declined with 603.
        conferences.end(conf);
        bridge.client.invite("sip:" + invitee.sipAccount + "@127.0.0.1", false);
        Intent ringing = waitForStarted(CallRingActivity.class);
        CallRingActivity activity = Robolectric.buildActivity(CallRingActivity.class, ringing).setup().get();
        waitFor("the refusal", activity::isFinishing);
        waitFor("the 603", () -> bridge.events.contains("disconnected 603") || bridge.events.contains("failure 603"));
    }
}
