/*
 * Tests entering and leaving a live conference, ending it as host and the error paths of a locked
 * room, an ended conference and an expired session. setUp makes a host with a trial grant, creates
 * the conference 产品周会, logs the host in and starts the VoIP service; tearDown pauses, stops and
 * destroys the room and main screens only if a test built them, then the VoIP service. Tests open
 * the room through openRoom or the main tab, wait for the call with waitInCall and then poll with
 * waitFor on server-side state (live devices and subscribers, conf.state, the guest's websocket
 * frames) and on the dialogs the room shows.
 */
package com.pridarix.live;

import static com.pridarix.ServerTestSupport.app;
import static com.pridarix.ServerTestSupport.clearStarted;
import static com.pridarix.ServerTestSupport.newAccount;
import static com.pridarix.live.LiveTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.fenlanix.voip.ShadowNativeSipClient;
import com.fenlanix.voip.ShadowSipservice;
import com.fenlanix.voip.service.VOIPService;
import com.pridarix.R;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.service.ConferenceCallService;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;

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
import stubserver.StubServer;

/**
 * Job 1: entering the live conference (the SIP call through the engine stand-in, the resources, the websocket
 * subscription), the subject, host and members; leaving, or ending it as the host; the in-call notification and
 * the "running conference" record. Error paths: a locked room, an ended conference, an expired session.
 */
@RunWith(ServerTestRunner.class)
@Config(shadows = {ShadowSipservice.class, ShadowNativeSipClient.class, RealSleepSystemClock.class})
public class LiveConferenceTest {
    // The host owns the conference in every test; the locked-room test logs in someone else
    // instead.
    private Account host;
    private Conferences.Conference conf;
    private ServiceController<VOIPService> voip;
    // room and main stay null unless a test opens them, which is why tearDown checks them.
    private ActivityController<ConferenceMainTabActivity> room;
    private ActivityController<MainTabActivity> main;

    @Before
    public void setUp() {
        // The SIP shadow's recorded state is reset so invited targets and mute state from one test
        // cannot satisfy another's checks.
        ShadowSipservice.reset();
        host = newAccount("主持人");
        StubServer.shared().grant(host, 0, 30);   // a trial: convening is behind it
        conf = conferences.create(host, "产品周会", "conference");
        login(host);
        // The VoIP controller is kept so tearDown can destroy it after the screens.
        voip = startVoip();
    }

    @After
    public void tearDown() {
        // Lifecycle steps run in the reverse order of setup so the room's own teardown code runs
        // as it would on a device.
        if (room != null) room.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        voip.destroy();
    }

    // Opens the room as the host, keeps its controller in room for tearDown, and returns only once
    // waitInCall sees the host in the call.
    private ConferenceMainTabActivity enter() {
        room = openRoom(conf, host);
        ConferenceMainTabActivity activity = room.get();
        waitInCall(conf, host);
        return activity;
    }

    @Test
    public void theHostEntersSeesTheRoomAndLeaves() {
        ConferenceMainTabActivity activity = enter();

        // The SIP call to the conference went through the engine, and the websocket subscribed.
        assertTrue(ShadowNativeSipClient.getInvitedTargets().contains("sip:conf=" + conf.id + "@127.0.0.1"));
        // The host's websocket is the only subscriber to the conference, so exactly one is
        // expected.
        assertEquals(1, live.subscriberCount(conf.id));
        TextView subject = activity.findViewById(R.id.subjectText);
        // The subject arrives after the room loads the conference, so it is polled rather than
        // read at once.
        waitFor("the subject", () -> "产品周会".equals(subject.getText().toString()));
        // The host sees the participants' tab; the member list holds the host, with the device in the call.
        waitFor("the members", () -> activity.getRecordInfo().getSelfMember() != null
                && activity.getRecordInfo().getSelfMember().hasDevice());
        assertEquals(host.userId, activity.getRecordInfo().getOwnerId());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.view_content_tabs).getVisibility());

        // The VoIP service's meeting notification opens an activity of the app when tapped.
        Intent voipStart = null;
        // The last VOIPService start intent wins; its "grey_notification" extra carries the
        // meeting notification.
        for (Intent started : shadowOf(app()).getAllStartedServices()) {
            if (VOIPService.class.getName().equals(started.getComponent().getClassName())) voipStart = started;
        }
        assertNotNull("VOIPService not started", voipStart);
        Notification meeting = voipStart.getParcelableExtra("grey_notification");
        Intent tapped = shadowOf(meeting.contentIntent).getSavedIntent();
        // The notification's tap intent must resolve to an activity of the app through the package
        // manager.
        assertNotNull(app().getPackageManager().resolveActivity(tapped, 0));

        // The in-call notification: the room starts ConferenceCallService, which goes to the foreground.
        Intent service = shadowOf(app()).getNextStartedService();
        // Other started services are skipped until ConferenceCallService; a null means it was
        // never started and the assert fails.
        while (service != null && !ConferenceCallService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app()).getNextStartedService();
        }
        assertNotNull("ConferenceCallService not started", service);
        // The service is run from the captured intent so that onStartCommand puts it in the
        // foreground with notification id 1.
        ServiceController<ConferenceCallService> callService = Robolectric.buildService(ConferenceCallService.class, service)
                .create().startCommand(0, 1);
        Notification notification = shadowOf(callService.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(1, shadowOf(callService.get()).getLastForegroundNotificationId());
        // The service is destroyed here because tearDown does not know about it.
        callService.destroy();
        // The running record lets the user come back to the room.
        ConferenceArgument running = ConferenceMainTabActivity.getRunningArgument(app());
        assertNotNull(running);
        assertEquals(conf.id, running.getConferenceId());

        // Leaving: the back key asks; "暂时离开" leaves, the conference goes on.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The positive button is 暂时离开: the host leaves while the conference stays OPEN and the
        // websocket unsubscribes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the device to leave", () -> live.devices(conf.id, host.userId).isEmpty());
        waitFor("the room to close", activity::isFinishing);
        assertNull(ConferenceMainTabActivity.getRunningArgument(app()));
        assertEquals(Conferences.OPEN, conf.state);
        assertEquals(0, live.subscriberCount(conf.id));
    }

    @Test
    public void theHostEndsTheConferenceForEveryone() throws Exception {
        // The guest is invited first so that the join below is accepted.
        Account guest = newAccount("参会人");
        conferences.invite(conf, guest.userId, null, null, false);
        ConferenceMainTabActivity activity = enter();
        // The guest logs in and joins through its own connection, so its websocket frames can be
        // checked after the end.
        LiveTestSupport.OtherParticipant other = new LiveTestSupport.OtherParticipant(guest).login().join(conf);
        waitFor("the guest in the room", () -> activity.getRecordInfo().findParticipant(guest.userId) != null
                && activity.getRecordInfo().findParticipant(guest.userId).hasDevice());

        activity.onBackPressed();
        AlertDialog leave = (AlertDialog) latestDialog();
        assertEquals("结束会议", leave.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The neutral button of the leave dialog ends the conference; idleFor lets the
        // confirmation dialog appear before it is read.
        leave.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleFor(100);
        AlertDialog end = (AlertDialog) latestDialog();
        // Confirming ends the conference on the server for every participant.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the conference to end", () -> conf.state == Conferences.ENDED);
        waitFor("the room to close", activity::isFinishing);
        // The other participant hears of it over the websocket: the conference document's state goes to 3.
        waitFor("the guest's notify", () -> {
            synchronized (other.frames) {
                for (org.json.JSONObject f : other.frames) {
                    // The guest must get a notify frame on the conference's channel whose data
                    // touches the state path.
                    if ("notify".equals(f.optString("action")) && f.optString("channel").equals("/conferences/" + conf.id)
                            && f.optString("data").contains("/state")) return true;
                }
            }
            return false;
        });
        // The guest leaves so its connection does not outlast the test.
        other.leave();
    }

    @Test
    public void aLockedRoomRefusesSomeoneNotInvited() {
        // Sets bit 2 of the room's status flags, keeping the others; the test's name ties this to
        // a locked room.
        conf.status |= 2;
        Account stranger = newAccount("路人");
        login(stranger);
        // The stranger has no invitation, so the join must be refused.
        room = openRoom(conf, stranger);
        ConferenceMainTabActivity activity = room.get();
        // The join fails with the room's refusal: the room only offers to leave.
        waitFor("the refusal", () -> {
            // The refusal is shown as a LongTimedDialog that is still showing.
            Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.getWindow().getDecorView().toString() != null
                    && d instanceof com.pridarix.ui.widget.dialog.LongTimedDialog;
        });
        // A refused join leaves no device in the call and no member record for the stranger.
        assertTrue(live.devices(conf.id, stranger.userId).isEmpty());
        assertNull(conf.member(stranger.userId));
        // Dismissing the refusal is what closes the room.
        latestDialog().dismiss();
        waitFor("the room to close", activity::isFinishing);
    }

    @Test
    public void anEndedConferenceCannotBeEntered() {
        // The conference is ended before entry, so opening the room must end in the exit dialog
        // without joining.
        conferences.end(conf);
        room = openRoom(conf, host);
        ConferenceMainTabActivity activity = room.get();
        waitFor("the exit dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog()
                instanceof com.pridarix.ui.widget.dialog.LongTimedDialog);
        assertTrue(live.devices(conf.id, host.userId).isEmpty());
        latestDialog().dismiss();
        waitFor("the room to close", activity::isFinishing);
    }

    @Test
    public void anExpiredSessionOffersToRetryAndRetryingAfterLoginEnters() {
        // The host's server sessions are ended, so the room's join meets an expired session and
        // offers a retry.
        server.state().endSessions(host.userId);
        room = openRoom(conf, host);
        ConferenceMainTabActivity activity = room.get();
        waitFor("the retry dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        AlertDialog retry = (AlertDialog) latestDialog();
        assertTrue(live.devices(conf.id, host.userId).isEmpty());
        // Logging in again before pressing retry makes the second attempt succeed.
        relogin(host);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitInCall(conf, host);
        // A successful retry keeps the room open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void enteredFromTheOwnRoomTabTheTopBarClearsAndTheTimerCounts() {
        // The main screen's second tab shows the host's own room with the 进入会议 button.
        main = Robolectric.buildActivity(MainTabActivity.class).setup();
        main.get().findViewById(R.id.tab_second).performClick();
        waitFor("the enter button", () -> main.get().findViewById(R.id.btnEnterRoom) != null
                && "进入会议".equals(((TextView) main.get().findViewById(R.id.btnEnterRoom)).getText().toString()));
        // Started intents are cleared so waitForStarted returns the room intent that this button
        // starts.
        clearStarted();
        main.get().findViewById(R.id.btnEnterRoom).performClick();
        room = Robolectric.buildActivity(ConferenceMainTabActivity.class, waitForStarted(ConferenceMainTabActivity.class)).setup();
        waitInCall(conf, host);

        // Once the call is up, "正在连接..." gives way to the conference's running time, which counts on.
        TextView info = room.get().findViewById(R.id.infoText), timer = room.get().findViewById(R.id.durationText);
        // The timer counts only when visible and past the --:--:-- placeholder; by then the top
        // bar's connecting text must be hidden.
        waitFor("the timer", () -> timer.getVisibility() == View.VISIBLE && !"--:--:--".equals(timer.getText().toString()));
        assertFalse("the top bar reads " + info.getText(), info.isShown());
        String shown = timer.getText().toString();
        // A changed reading of the timer shows it keeps counting.
        waitFor("the timer to count", () -> !shown.equals(timer.getText().toString()));
    }

    @Test
    public void theMicToggleMutesTheEngineAlsoWhenSetBeforeTheCallConnects() {
        room = openRoom(conf, host);
        ToggleButton mic = room.get().findViewById(R.id.mic_imgbtn);
        // The mic is muted before the call is up; the engine must still be muted once it connects.
        mic.performClick();   // 麦克风已关, before the call is up
        waitInCall(conf, host);
        waitFor("the engine's mic muted", () -> ShadowNativeSipClient.isUserMuted(host.sipAccount));
        mic.performClick();   // 麦克风已开
        // Toggling again has to unmute the engine for the host's SIP account.
        waitFor("the engine's mic open", () -> !ShadowNativeSipClient.isUserMuted(host.sipAccount));
    }
}
