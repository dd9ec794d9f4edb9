/*
 * Starts VOIPService with a SIP account for 1001, binds VoIPServiceWrapper to it, and checks calls
 * end to end with the Robolectric shadows of the SIP service and native client in place.
 * RecordingCallback logs each call event the wrapper passes back as a short string, and Peer is a
 * second SipClient registered under the user it is given (1002 in the tests) that rings, answers
 * and hangs up. Time moves only when the tests idle the main looper, so each step is followed by
 * idle() before its results are checked; the first test also advances the clock to let the delayed
 * conference answer arrive.
 */
package com.fenlanix.voip.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenlanix.voip.ISipClientCallEvent;
import com.fenlanix.voip.ISipClientSipEvent;
import com.fenlanix.voip.ShadowNativeSipClient;
import com.fenlanix.voip.ShadowSipservice;
import com.fenlanix.voip.SipClient;
import com.fenlanix.voip.VoIPCallCallback;
import com.fenlanix.voip.service.VOIPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** VoIPServiceWrapper bound to VOIPService places calls through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSipservice.class, ShadowNativeSipClient.class})
public class VoIPServiceWrapperCallTest {

    /** Records the call events the service sends back, one line each. */
    static class RecordingCallback extends VoIPCallCallback.VoIPCallCallbackStub {
        /**
         * Each override appends a fixed label and its arguments; the tests match these labels, so
         * for example onMuteChanged is recorded as connected followed by the index and flag, and
         * onStatusReport as disconnected with index, code and text.
         */
        final List<String> events = new ArrayList<>();

        @Override public void onCallStateChanged(int i) { events.add("proceeding " + i); }
        @Override public void onError(int i, String str) { events.add("redirected " + i); }
        @Override public void onEvent(int i, long j, int i2, String str) { events.add("content " + i); }
        @Override public void onFrameReceived(int i, long j, boolean z, int i2) { events.add("track " + i + " " + j + " " + z + " " + i2); }
        @Override public void onHangUp(int i) { events.add("hangup " + i); }
        @Override public void onMessage(int i, int i2, String str) { events.add("failure " + i + " " + i2); }
        @Override public void onMuteChanged(int i, boolean z) { events.add("connected " + i + " " + z); }
        @Override public void onStateChanged(int i, int i2) { events.add("media " + i + " " + i2); }
        @Override public void onStats(int i, long j, int i2, int i3) { events.add("size " + i + " " + j + " " + i2 + "x" + i3); }
        @Override public void onStatusReport(int i, int i2, String str) { events.add("disconnected " + i + " " + i2 + " " + str); }
        @Override public void onTimeout(int i, long j) { events.add("track removed " + i); }
    }

    /** A second phone on the same SIP domain, driven through the project's SipClient. */
    static class Peer implements ISipClientSipEvent, ISipClientCallEvent {
        final SipClient client;
        final List<String> events = new ArrayList<>();
        /**
         * Call index of the last invite Bob received, -1 until one arrives.
         */
        int incoming = -1;

        Peer(Application app, String user) {
            client = new SipClient(new SipAccount(user, user + "@127.0.0.1", "127.0.0.1", "", user, "pw", "peer", ""));
            // Setup fails at once if the client cannot be created.
            assertTrue(client.create(app));
            client.setsipevents(this);
            client.setcallevents(this);
            client.register("wifi");
        }

        @Override public void onRegistered() { events.add("registered"); }
        @Override public void onUnRegistered(int status) { events.add("unregistered " + status); }
        @Override public void onInvite(int callIndex, String callerUri, String callerId, String callerName, int media) {
            incoming = callIndex;
            events.add("invite " + callerUri + " " + media);
        }
        @Override public void onMessage(String from, String to, String body, int userId) { }
        @Override public void onAddTrack(int userid, long callid, boolean audioplay, int mediatype) { }
        @Override public void onVideoSizeChange(int userId, long callid, int width, int height) { }
        @Override public void onUpdateTrackContent(int userId, long callid, int diff, String video) { }
        @Override public void onRemoveTrack(int userId, long callid) { }
        @Override public void onProceeding(int userId, int callid) { }
        @Override public void onAnswered(int userId) { }
        @Override public void onIdle(int userId) { }
        @Override public void onFailure(int userId, int error, String reason) { events.add("failure " + error); }
        @Override public void onConnected(int userId, int state) { events.add("connected " + userId); }
        @Override public void onMediaEvent(int userId, int state) { }
        @Override public void onDisconnected(int userId, int type, String reason) { events.add("disconnected " + userId + " " + type); }
        @Override public void onVideoShareRequest(int userId, int diff) { }
        @Override public void onScreenShareRequest(int userId, int diff) { }
        @Override public void onRedirected(int userId, String finalurl) { }
    }

    private Application app;
    private ServiceController<VOIPService> controller;
    private VoIPServiceWrapper wrapper;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() {
        ShadowSipservice.reset();
        app = RuntimeEnvironment.getApplication();
        SipAccount account = new SipAccount("Alice", "1001@127.0.0.1", "127.0.0.1", "", "1001", "secret", "instance-1", "");
        Intent intent = new Intent(app, VOIPService.class).putExtra(VOIPService.KEY_SIP_ACCOUNT, account);
        // Creates and starts the service with the account extra before the wrapper binds, then
        // routes bindService for this component to the service's own binder.
        controller = Robolectric.buildService(VOIPService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VOIPService.class),
                controller.get().onBind(intent));
        wrapper = new VoIPServiceWrapper(app);
        wrapper.bindRemoteService();
        // Binding completes on the main looper, so it must be idled before the connection and
        // registration checks.
        idle();
        assertTrue(wrapper.isConnected());
        assertTrue(wrapper.isRegistered());
        // Hands the recording callback to the wrapper; every event asserted on below arrives
        // through it.
        wrapper.sendCommand(callback);
    }

    @After
    public void tearDown() {
        wrapper.unbindRemoteService();
        controller.destroy();
    }

    private static void idle() {
        // Runs only the tasks already due; the clock does not move, so delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inviteToConferenceIsAnsweredWithVideoAndHangupReportsDisconnect() {
        int index = wrapper.inviteCall("sip:80001@127.0.0.1", true);
        // The first call in a fresh service gets index 0.
        assertEquals(0, index);
        idle();
        // The bridge answers a round trip after the invite has returned the index.
        assertEquals(List.of("proceeding 0"), callback.events);
        // Advancing the clock by the bridge's answer delay lets the answer arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowNativeSipClient.BRIDGE_ANSWER_MS));

        // Status 4 is the value the other tests also read once a peer answers.
        assertEquals(4, wrapper.getCallStatus(index));
        assertEquals(index, wrapper.getCallState());
        // One track id; the event strings below embed it.
        long[] tracks = wrapper.getStatistics();
        assertEquals(1, tracks.length);
        // A video invite brings connected with true, a track with media type 6 and a 640x360 size
        // report, in that order.
        assertEquals(List.of("proceeding 0", "connected 0 true", "track 0 " + tracks[0] + " false 6",
                "size 0 " + tracks[0] + " 640x360"), callback.events);

        // In this test setVideoQuality with the call index ends the call: the last event is a 603
        // Hangup disconnect, the status falls to -1 and no track is left.
        wrapper.setVideoQuality(index);
        idle();
        assertEquals("disconnected 0 603 Hangup", callback.events.get(callback.events.size() - 1));
        assertEquals(-1, wrapper.getCallStatus(index));
        assertArrayEquals(new long[0], wrapper.getStatistics());
    }

    @Test
    public void inviteToRegisteredPeerRingsItAndItsAnswerAndHangupComeBack() {
        Peer bob = new Peer(app, "1002");
        idle();
        assertEquals(List.of("registered"), bob.events);

        int index = wrapper.inviteCall("sip:1002@127.0.0.1", false);
        idle();
        // Index 1, right after registered; the invite comes from 1001 with media 0, matching the
        // false passed to inviteCall.
        assertEquals("invite sip:1001@127.0.0.1 0", bob.events.get(1));
        // While Bob's phone rings the caller reads 3 and Bob's side 2.
        assertEquals(3, wrapper.getCallStatus(index));
        assertEquals(2, bob.client.getCallState(bob.incoming));

        bob.client.callAnswer(bob.incoming);
        idle();
        assertEquals(4, wrapper.getCallStatus(index));
        // The answer reaches the caller as connected with false for the audio call.
        assertTrue(callback.events.contains("connected " + index + " false"));

        // Bob's hang-up with 200 Bye is the last event on both sides.
        bob.client.callHangup(bob.incoming, 200, "Bye");
        idle();
        assertEquals("disconnected " + index + " 200 Bye", callback.events.get(callback.events.size() - 1));
        assertEquals("disconnected " + bob.incoming + " 200", bob.events.get(bob.events.size() - 1));
    }

    @Test
    public void peerInviteIsBroadcastAndAnsweredThroughTheWrapper() {
        Peer bob = new Peer(app, "1002");
        idle();
        int bobIndex = bob.client.invite("sip:1001@127.0.0.1", false);
        idle();

        Intent invite = null;
        // Keeps the last broadcast with the invite action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_ON_INVITE".equals(i.getAction())) {
                invite = i;
            }
        }
        assertTrue("no invite broadcast", invite != null);
        assertEquals("1002", invite.getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_ID"));
        // The index the service gave the incoming call; -1 only if the extra is missing.
        int index = invite.getIntExtra("EXTRA_INDEX", -1);
        // An incoming call that rings reads 2, as Bob's side did in the previous test.
        assertEquals(2, wrapper.getCallStatus(index));

        // Here setPayloadType with the call index answers the call: both sides read 4 and Bob sees
        // connected.
        wrapper.setPayloadType(index);
        idle();
        assertEquals(4, wrapper.getCallStatus(index));
        assertEquals(4, bob.client.getCallState(bobIndex));
        assertTrue(bob.events.contains("connected " + bobIndex));
    }
}
