package com.pridarix.live;

import static com.pridarix.ServerTestSupport.newAccount;
import static com.pridarix.live.LiveTestSupport.*;

import com.fenlanix.voip.ShadowSipservice;
import com.fenlanix.voip.service.VOIPService;
import com.pridarix.live.LiveTestSupport.OtherParticipant;
import com.pridarix.ui.conference.ConferenceMainTabActivity;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.Account;
import stubserver.Conferences;

/** The tests of a running conference: a host and an invited guest; the room on this phone, the guest on another. */
abstract class LiveRoomTest {
    protected Account host, guest;
    protected Conferences.Conference conf;
    protected ServiceController<VOIPService> voip;
    protected ActivityController<ConferenceMainTabActivity> room;
    protected ConferenceMainTabActivity activity;
    protected OtherParticipant other;

    /** A new host's conference with a new guest invited. */
    protected void invite(String guestName, String subject) {
        ShadowSipservice.reset();
        host = newAccount("主持人");
        guest = newAccount(guestName);
        conf = conferences.create(host, subject, "conference");
        conferences.invite(conf, guest.userId, null, null, false);
    }

    /** That conference with the host in the room on this phone and the guest joined from another. */
    protected void hostInRoomWithGuest(String guestName, String subject) throws Exception {
        invite(guestName, subject);
        login(host);
        voip = startVoip();
        room = openRoom(conf, host);
        activity = room.get();
        waitInCall(conf, host);
        other = new OtherParticipant(guest).login().join(conf);
    }

    @After
    public void tearDown() {
        if (other != null) other.leave();
        if (room != null) room.pause().stop().destroy();
        if (voip != null) voip.destroy();
    }
}
