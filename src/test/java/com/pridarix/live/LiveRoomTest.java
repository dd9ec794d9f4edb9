package com.pridarix.live;

import static com.pridarix.ServerTestSupport.newAccount;
import static com.pridarix.live.LiveTestSupport.*;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlanix.voip.ShadowSipservice;
import com.fenlanix.voip.service.VOIPService;
import com.pridarix.R;
import com.pridarix.live.LiveTestSupport.OtherParticipant;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.view.ItemParticipantView;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.StubServer;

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
        StubServer.shared().grant(host, 0, 30);   // a trial: convening is behind it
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

    /** The participants' tab cell titled so, or null. */
    protected ItemParticipantView cell(String title) {
        ExpandableListView list = activity.findViewById(R.id.list_details);
        if (list == null) return null;
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.participant_1, R.id.participant_2, R.id.participant_3, R.id.participant_4}) {
                View v = row.findViewById(id);
                if (v instanceof ItemParticipantView && v.getVisibility() == View.VISIBLE) {
                    TextView t = v.findViewById(R.id.title);
                    if (t != null && title.equals(t.getText().toString())) return (ItemParticipantView) v;
                }
            }
        }
        return null;
    }

    /** Lays a view out at a phone's size, so that lists bind their rows. */
    protected static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1800);
    }

    /** The tool of the room's tool grid with this title, or null. */
    protected View tool(String title) {
        RecyclerView grid = activity.findViewById(R.id.list_menus);
        if (grid == null) return null;
        layOut(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = grid.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && title.equals(t.getText().toString())) return grid.getChildAt(i);
        }
        return null;
    }

    /** Waits for the tool and taps it. */
    protected void tap(String title) {
        waitFor("the tool " + title, () -> tool(title) != null && tool(title).isEnabled());
        tool(title).performClick();
    }

    /** The shown view with this id in one of the activity's popup windows, or null. */
    protected View inPopup(int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View root : windows.getViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    @After
    public void tearDown() {
        if (other != null) other.leave();
        if (room != null) room.pause().stop().destroy();
        if (voip != null) voip.destroy();
    }
}
