// Stand-in for the native SIP engine sipclient-jni (libsipclient-jni.so, a device-level engine
// that does not run on the JVM): the per-client part behind the native methods of
// com.fenlanix.voip.NativeSipClient, which SipClient calls.
//
// It keeps one SIP network inside the process: clients register their user at a domain; an invite
// to a registered user rings that client (onInvite), which answers, rejects or hangs up; an invite
// to anything else (a conference room number) is answered by the conference bridge, a round trip
// later (BRIDGE_ANSWER_MS on the main looper's clock), as a real bridge answers. Events reach
// the ISipClientSipEvent / ISipClientCallEvent handlers on the main looper, one message each, the
// way the engine calls them from its own thread after the native call has returned.
// Call states are SipClient's STATE_SIPCLIENT_* values; a remote video track is media type 6.
package com.fenlanix.voip;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Robolectric shadow that replaces NativeSipClient's native methods with one in-process
 * simulation shared by all clients through static maps guarded by a single lock. Each Call is one
 * leg, indexed per client, and is linked to a peer leg when the invited user is registered on
 * another client. Every engine event is posted to the main looper, so it arrives only when that
 * looper runs, and only if the owning client has not been destroyed by then. reset() clears the
 * clients and restarts the id, track and call counters. Media, DTMF and echo-control methods only
 * check that the client exists and then return 0.
 */
@Implements(NativeSipClient.class)
public class ShadowNativeSipClient {

    static final int STATE_NEW = 0;
    static final int STATE_IDLE = 1;
    static final int STATE_ALERTING = 2;
    static final int STATE_RINGING = 3;
    static final int STATE_BUSY = 4;
    static final int STATE_HANGUP = 5;
    static final int STATE_FAILURE = 6;

    static final int MEDIA_AUDIO = 0;
    static final int MEDIA_VIDEO = 1;
    static final int TRACK_VIDEO = 6;

    static final int UNREG_NORMAL = 0;
    static final int UNREG_DISCONNECTED = 3;
    static final int UNREG_FORBIDDEN = 4;

    /** The conference bridge's answer comes this long after the invite, never before it has returned its index. */
    public static final long BRIDGE_ANSWER_MS = 200;

    private static final Object lock = new Object();
    private static final Map<Long, Client> clients = new LinkedHashMap<>();
    private static long nextClientId = 1;
    private static long nextTrackId = 1;
    private static int nextCallId = 1;

    /** One engine client (create .. destroy). */
    static class Client {
        final long id;
        final String displayName;
        final String userInfo;
        final String domain;
        final Map<String, String> params = new HashMap<>();
        final Map<Integer, Call> calls = new LinkedHashMap<>();
        int nextIndex;
        boolean registered;
        String registrar;
        boolean muted;
        boolean loudspeaker;
        int captureSource;
        String playing;
        ISipClientSipEvent sipEvents;
        ISipClientCallEvent callEvents;
        ISipClientCamera captureOps;
        final List<byte[]> frames = new ArrayList<>();

        Client(long id, String displayName, String userInfo, String domain) {
            this.id = id;
            this.displayName = displayName;
            this.userInfo = userInfo;
            this.domain = domain;
        }

        String user() {
            return params.get("username");
        }

        String uri() {
            return "sip:" + user() + "@" + registrar;
        }
    }

    /** One leg of a call, as one client sees it. */
    static class Call {
        final Client owner;
        final int index;
        final boolean outgoing;
        final boolean video;
        final String callId;
        final String remote;
        /** The other leg, or null when the far end is the conference bridge. */
        Call peer;
        int state = STATE_NEW;
        long remoteVideoTrack;

        Call(Client owner, boolean outgoing, boolean video, String callId, String remote) {
            this.owner = owner;
            this.index = owner.nextIndex++;
            this.outgoing = outgoing;
            this.video = video;
            this.callId = callId;
            this.remote = remote;
            owner.calls.put(index, this);
        }

        boolean active() {
            return state >= STATE_NEW && state <= STATE_BUSY;
        }
    }

    private interface CallEvent {
        void deliver(ISipClientCallEvent events);
    }

    private interface SipEvent {
        void deliver(ISipClientSipEvent events);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Tells the leg's owner, if the client still exists. */
    private static void postCall(final Call call, final CallEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                ISipClientCallEvent events;
                synchronized (lock) {
                    events = clients.containsKey(call.owner.id) ? call.owner.callEvents : null;
                }
                if (events != null) {
                    event.deliver(events);
                }
            }
        });
    }

    private static void postSip(final Client client, final SipEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                ISipClientSipEvent events;
                synchronized (lock) {
                    events = clients.containsKey(client.id) ? client.sipEvents : null;
                }
                if (events != null) {
                    event.deliver(events);
                }
            }
        });
    }

    private static Client client(long id) {
        return clients.get(id);
    }

    private static Call call(long id, int index) {
        Client c = clients.get(id);
        return c == null ? null : c.calls.get(index);
    }

    /** "sip:1001@example.org;transport=tcp" -> {"1001", "example.org"}; a bare number has no domain. */
    private static String[] parseTarget(String target) {
        String t = target == null ? "" : target.trim();
        if (t.startsWith("sip:") || t.startsWith("sips:")) {
            t = t.substring(t.indexOf(':') + 1);
        }
        int semi = t.indexOf(';');
        if (semi >= 0) {
            t = t.substring(0, semi);
        }
        int at = t.indexOf('@');
        if (at < 0) {
            return new String[]{t, null};
        }
        String host = t.substring(at + 1);
        int colon = host.indexOf(':');
        return new String[]{t.substring(0, at), colon >= 0 ? host.substring(0, colon) : host};
    }

    private static Client findRegistered(Client caller, String user, String domain) {
        for (Client c : clients.values()) {
            if (c != caller && c.registered && user.equals(c.user()) && (domain == null || domain.equals(c.registrar))) {
                return c;
            }
        }
        return null;
    }

    /** Ends one leg (state 5) and tells its owner, unless quiet. */
    private static void endLeg(final Call leg, final int code, final String reason, boolean quiet) {
        if (!leg.active()) {
            return;
        }
        leg.state = STATE_HANGUP;
        leg.remoteVideoTrack = 0;
        if (!quiet) {
            final int index = leg.index;
            postCall(leg, new CallEvent() {
                @Override
                public void deliver(ISipClientCallEvent e) {
                    e.onDisconnected(index, code, reason);
                }
            });
        }
    }

    /** Ends a call on both legs; the far leg hears 487 if it was still ringing. */
    private static void endCall(Call leg, int code, String reason, boolean quiet) {
        Call peer = leg.peer;
        boolean wasRinging = peer != null && peer.state == STATE_ALERTING;
        endLeg(leg, code, reason, quiet);
        if (peer != null) {
            endLeg(peer, wasRinging ? 487 : code, wasRinging ? "Request Terminated" : reason, false);
        }
    }

    /**
     * The leg connects (state 4) when the event is delivered, unless it ended meanwhile; a leg to the conference
     * bridge after BRIDGE_ANSWER_MS.
     */
    private static void connect(final Call leg) {
        final int index = leg.index;
        final boolean video = leg.video;
        final long track = video ? nextTrackId++ : 0;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ISipClientCallEvent events;
                synchronized (lock) {
                    if (!leg.active()) {
                        return;
                    }
                    leg.state = STATE_BUSY;
                    leg.remoteVideoTrack = track;
                    events = clients.containsKey(leg.owner.id) ? leg.owner.callEvents : null;
                }
                if (events == null) {
                    return;
                }
                events.onConnected(index, video ? MEDIA_VIDEO : MEDIA_AUDIO);
                if (video) {
                    events.onAddTrack(index, track, false, TRACK_VIDEO);
                    events.onVideoSizeChange(index, track, 640, 360);
                }
            }
        }, leg.peer == null ? BRIDGE_ANSWER_MS : 0);
    }

    /** Transport connections dropped: registrations end (and calls too when the engine stops). */
    static void dropConnections(boolean notify) {
        synchronized (lock) {
            for (final Client c : clients.values()) {
                if (!notify) {
                    for (Call call : c.calls.values()) {
                        endCall(call, 503, "Service Unavailable", true);
                    }
                }
                if (c.registered) {
                    c.registered = false;
                    if (notify) {
                        postSip(c, new SipEvent() {
                            @Override
                            public void deliver(ISipClientSipEvent e) {
                                e.onUnRegistered(UNREG_DISCONNECTED);
                            }
                        });
                    }
                }
            }
        }
    }

    // ---- NativeSipClient ----

    @Implementation
    protected long create(String code, String domain, String media) {
        synchronized (lock) {
            long id = nextClientId++;
            // SipClient passes (display name, user info, domain).
            clients.put(id, new Client(id, code, domain, media));
            return id;
        }
    }

    @Implementation
    protected void destroy(long clientid) {
        synchronized (lock) {
            Client c = clients.remove(clientid);
            if (c == null) {
                return;
            }
            for (Call call : c.calls.values()) {
                endCall(call, 503, "Service Unavailable", true);
            }
            c.registered = false;
        }
    }

    /** Registers the "username" param at the domain of the registrar URI; needs a password. */
    @Implementation
    protected int register(long clientid, String domain) {
        synchronized (lock) {
            final Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            String registrar = parseTarget(domain)[0];
            if (domain != null && domain.contains("@")) {
                registrar = parseTarget(domain)[1];
            }
            if (isEmpty(c.user()) || isEmpty(c.params.get("password")) || isEmpty(registrar)) {
                c.registered = false;
                postSip(c, new SipEvent() {
                    @Override
                    public void deliver(ISipClientSipEvent e) {
                        e.onUnRegistered(UNREG_FORBIDDEN);
                    }
                });
                return 0;
            }
            c.registrar = registrar;
            c.registered = true;
            postSip(c, new SipEvent() {
                @Override
                public void deliver(ISipClientSipEvent e) {
                    e.onRegistered();
                }
            });
            return 0;
        }
    }

    @Implementation
    protected int unregister(long clientid, String domain) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            if (c.registered) {
                c.registered = false;
                postSip(c, new SipEvent() {
                    @Override
                    public void deliver(ISipClientSipEvent e) {
                        e.onUnRegistered(UNREG_NORMAL);
                    }
                });
            }
            return 0;
        }
    }

    @Implementation
    protected int isregistered(long clientid) {
        synchronized (lock) {
            Client c = client(clientid);
            return c != null && c.registered ? 1 : 0;
        }
    }

    @Implementation
    protected int senddtmf(long clientid, String content) {
        return client(clientid) != null ? 0 : -1;
    }

    /**
     * Returns the new call's index. The flag is the video flag the app passes down (inviteCall's
     * enableVideo). An unregistered client gets onFailure(500).
     */
    @Implementation
    protected int invite(long clientid, String code, boolean isaudio) {
        synchronized (lock) {
            final Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            final boolean video = isaudio;
            final Call leg = new Call(c, true, video, "call-" + (nextCallId++), code);
            final int index = leg.index;
            if (!c.registered) {
                leg.state = STATE_FAILURE;
                postCall(leg, new CallEvent() {
                    @Override
                    public void deliver(ISipClientCallEvent e) {
                        e.onFailure(index, 500, "Not registered");
                    }
                });
                return index;
            }
            leg.state = STATE_RINGING;
            final int callNumber = nextCallId - 1;
            String[] target = parseTarget(code);
            Client callee = findRegistered(c, target[0], target[1]);
            postCall(leg, new CallEvent() {
                @Override
                public void deliver(ISipClientCallEvent e) {
                    e.onProceeding(index, callNumber);
                }
            });
            if (callee == null) {
                // The conference bridge answers a round trip later.
                connect(leg);
                return index;
            }
            final Call incoming = new Call(callee, false, video, leg.callId, c.uri());
            incoming.state = STATE_ALERTING;
            leg.peer = incoming;
            incoming.peer = leg;
            final String callerUri = c.uri();
            final String callerId = c.user();
            final String callerName = c.displayName;
            postSip(callee, new SipEvent() {
                @Override
                public void deliver(ISipClientSipEvent e) {
                    e.onInvite(incoming.index, callerUri, callerId, callerName, video ? MEDIA_VIDEO : MEDIA_AUDIO);
                }
            });
            return index;
        }
    }

    @Implementation
    protected int getstate(long clientid) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            Call current = currentCall(c);
            if (current != null) {
                return current.state;
            }
            return c.registered ? STATE_IDLE : STATE_NEW;
        }
    }

    private static Call currentCall(Client c) {
        Call current = null;
        for (Call call : c.calls.values()) {
            if (call.active()) {
                current = call;
            }
        }
        return current;
    }

    /** Removes a call; one still going is ended first (the far end hears it). */
    @Implementation
    protected int callRemove(long clientid, int userid) {
        synchronized (lock) {
            Call call = call(clientid, userid);
            if (call == null) {
                return -1;
            }
            endCall(call, 603, "Decline", true);
            call.owner.calls.remove(userid);
            return 0;
        }
    }

    /** Declines a ringing incoming call (or cancels an unanswered outgoing one). */
    @Implementation
    protected int callReject(long clientid, int userid, int type, final String id) {
        synchronized (lock) {
            final Call call = call(clientid, userid);
            if (call == null || !call.active()) {
                return -1;
            }
            if (call.state == STATE_BUSY) {
                return -1;
            }
            final Call peer = call.peer;
            endLeg(call, type, id, false);
            if (peer != null && peer.active()) {
                final int code = type;
                final int peerIndex = peer.index;
                peer.remoteVideoTrack = 0;
                peer.state = STATE_FAILURE;
                postCall(peer, new CallEvent() {
                    @Override
                    public void deliver(ISipClientCallEvent e) {
                        e.onFailure(peerIndex, code, id);
                    }
                });
            }
            return 0;
        }
    }

    @Implementation
    protected int callRinging(long clientid, int userid) {
        synchronized (lock) {
            Call call = call(clientid, userid);
            return call != null && call.state == STATE_ALERTING ? 0 : -1;
        }
    }

    /** Answers a ringing incoming call: both legs connect. */
    @Implementation
    protected int callAnswer(long clientid, int userid) {
        synchronized (lock) {
            final Call call = call(clientid, userid);
            if (call == null || call.outgoing || call.state != STATE_ALERTING) {
                return -1;
            }
            final Call caller = call.peer;
            if (caller != null && caller.active()) {
                final int callerIndex = caller.index;
                postCall(caller, new CallEvent() {
                    @Override
                    public void deliver(ISipClientCallEvent e) {
                        e.onAnswered(callerIndex);
                    }
                });
                connect(caller);
            }
            connect(call);
            return 0;
        }
    }

    @Implementation
    protected int callHangup(long clientid, int userid, int code, String reason) {
        synchronized (lock) {
            Call call = call(clientid, userid);
            if (call == null || !call.active()) {
                return -1;
            }
            endCall(call, code, reason, false);
            return 0;
        }
    }

    @Implementation
    protected int callSwitch(long clientid, int userid) {
        synchronized (lock) {
            Call call = call(clientid, userid);
            // Switching to a ringing incoming line answers it (CallRingActivity.answerCall).
            if (call != null && !call.outgoing && call.state == STATE_ALERTING) return callAnswer(clientid, userid);
            return call != null && call.active() ? 0 : -1;
        }
    }

    @Implementation
    protected int renegotiate(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int callRenegotiate(long clientid, int userid, int type) {
        synchronized (lock) {
            Call call = call(clientid, userid);
            return call != null && call.state == STATE_BUSY ? 0 : -1;
        }
    }

    /** -1 for an index the engine does not know (never made, or removed). */
    @Implementation
    protected int getCallState(long clientid, int userid) {
        synchronized (lock) {
            Call call = call(clientid, userid);
            return call != null ? call.state : -1;
        }
    }

    @Implementation
    protected int setCaptureOps(long clientid, ISipClientCamera ops) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            c.captureOps = ops;
            return 0;
        }
    }

    @Implementation
    protected int setcallevents(long clientid, ISipClientCallEvent events) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            c.callEvents = events;
            return 0;
        }
    }

    @Implementation
    protected int setsipevents(long clientid, ISipClientSipEvent events) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            c.sipEvents = events;
            return 0;
        }
    }

    /** Only a remote video track of a connected call can be rendered. */
    @Implementation
    protected int setRender(long clientid, long callid, Surface surface, int x, int y, int w, int h) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            for (Call call : c.calls.values()) {
                if (call.state == STATE_BUSY && call.remoteVideoTrack == callid && callid != 0) {
                    return 0;
                }
            }
            return -1;
        }
    }

    @Implementation
    protected int setCaptureSource(long clientid, int cameraID) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            c.captureSource = cameraID;
            return 0;
        }
    }

    @Implementation
    protected int setparam(long clientid, String key, String value) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            c.params.put(key, value);
            return 0;
        }
    }

    @Implementation
    protected int setSurface(long clientid, Surface surface) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int setCaptureData(long client, long timestamp, byte[] image, int angle) {
        synchronized (lock) {
            Client c = client(client);
            if (c == null) {
                return -1;
            }
            c.frames.add(Arrays.copyOf(image, angle));
            return 0;
        }
    }

    @Implementation
    protected void playerClose(long clientid) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c != null) {
                c.playing = null;
            }
        }
    }

    /** Ends every call of the client with the given code and reason (SipClient.clear: 603). */
    @Implementation
    protected int clear(long clientid, int userid, String receiver) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            for (Call call : c.calls.values()) {
                endCall(call, userid, receiver, false);
            }
            return 0;
        }
    }

    /** The newest call that is still going, or -1. */
    @Implementation
    protected int current(long clientid) {
        synchronized (lock) {
            Client c = client(clientid);
            Call call = c == null ? null : currentCall(c);
            return call != null ? call.index : -1;
        }
    }

    @Implementation
    protected int mute(long clientid, int userid) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            c.muted = userid == 1;
            return 0;
        }
    }

    @Implementation
    protected boolean isMuted(long clientid) {
        synchronized (lock) {
            Client c = client(clientid);
            return c != null && c.muted;
        }
    }

    @Implementation
    protected int louderspeaker(long clientid, int userid) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            c.loudspeaker = userid == 1;
            return 0;
        }
    }

    @Implementation
    protected int aec(long clientid, int value) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int aecdebug(long clientid, int value) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int aechardware(long clientid, int value) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int startmedia(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int stopmedia(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int pauseVideo(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int resumeVideo(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int pauseAudio(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int resumeAudio(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int restartAudio(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int playfile(long clientid, String filename) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            c.playing = filename;
            return 0;
        }
    }

    @Implementation
    protected int isplaying(long clientid) {
        synchronized (lock) {
            Client c = client(clientid);
            if (c == null) {
                return -1;
            }
            return c.playing != null ? 1 : 0;
        }
    }

    @Implementation
    protected int recover(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int resetmedia(long clientid, boolean reset) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int getlatency(long clientid) {
        return client(clientid) != null ? 0 : -1;
    }

    @Implementation
    protected int calibrate(long clientid, int state) {
        return client(clientid) != null ? 0 : -1;
    }

    /** The remote video tracks of the client's connected calls. */
    @Implementation
    protected long[] getRemoteVideoTracks(long clientid) {
        synchronized (lock) {
            List<Long> tracks = new ArrayList<>();
            Client c = client(clientid);
            if (c != null) {
                for (Call call : c.calls.values()) {
                    if (call.state == STATE_BUSY && call.remoteVideoTrack != 0) {
                        tracks.add(call.remoteVideoTrack);
                    }
                }
            }
            long[] out = new long[tracks.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = tracks.get(i);
            }
            return out;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- for tests ----

    /** Whether a client is registered as this user (at any domain). */
    public static boolean isUserRegistered(String user) {
        synchronized (lock) {
            for (Client c : clients.values()) {
                if (c.registered && user.equals(c.user())) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Whether the microphone of this user's client is muted in the engine. */
    public static boolean isUserMuted(String user) {
        synchronized (lock) {
            for (Client c : clients.values()) {
                if (user.equals(c.user())) {
                    return c.muted;
                }
            }
            return false;
        }
    }

    /** The captured frames that this user's client has handed to the engine, oldest first. */
    public static List<byte[]> getCapturedFrames(String user) {
        synchronized (lock) {
            for (Client c : clients.values()) {
                if (user.equals(c.user())) {
                    return new ArrayList<>(c.frames);
                }
            }
            return new ArrayList<>();
        }
    }

    /** The URIs that clients have invited, oldest first. */
    public static List<String> getInvitedTargets() {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (Client c : clients.values()) {
                for (Call call : c.calls.values()) {
                    if (call.outgoing) {
                        out.add(call.remote);
                    }
                }
            }
            return out;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (lock) {
            clients.clear();
            nextClientId = 1;
            nextTrackId = 1;
            nextCallId = 1;
        }
    }
}
