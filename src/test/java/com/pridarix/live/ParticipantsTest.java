/*
 * Drives the host's side of a live conference against the stub server and checks the outcome both
 * in the room's views and in the server's control documents. Every test starts from setUp, with
 * the host in the room on this phone and the guest joined from another participant. The private
 * helpers read the server's members and conference documents, open the participants' tab and press
 * buttons in the windows shown over the activity. Each wait runs the main looper until the server
 * and the room agree or the time runs out.
 */
package com.pridarix.live;

import static com.pridarix.ServerTestSupport.clearStarted;
import static com.pridarix.ServerTestSupport.newAccount;
import static com.pridarix.live.LiveTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenlanix.voip.ShadowNativeSipClient;
import com.fenlanix.voip.ShadowSipservice;
import com.pridarix.R;
import com.pridarix.model.Guest;
import com.pridarix.ui.conference.ConferenceMemberSelectActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.Account;
import stubserver.ServerTestRunner;

/**
 * Job 3: the participants' tab (ParticipantListFragment) and the host's controls per member (CallControlPopup):
 * mute and unmute, make controller and take it back, remove; call a member again and cancel the call; invite
 * more people (ConferenceMemberSelectActivity); knocks at the locked room (KnockDoorListView) let in or refused.
 */
@RunWith(ServerTestRunner.class)
@Config(shadows = {ShadowSipservice.class, ShadowNativeSipClient.class, RealSleepSystemClock.class})
public class ParticipantsTest extends LiveRoomTest {

    @Before
    public void setUp() throws Exception {
        // The guest's nickname is the title the tests look up with cell(), so it must match the
        // strings used below.
        hostInRoomWithGuest("嘉宾甲", "季度复盘");
    }

    /** A view of the popups (windows over the activity) with this id, visible, or null. */
    private JSONObject member(String userId) throws Exception {
        // Parses the members document as an array and returns the entry whose userId matches, or
        // null when the user is not listed.
        JSONArray members = new JSONArray(live.document(conf.id, "members"));
        for (int i = 0; i < members.length(); i++) {
            if (userId.equals(members.getJSONObject(i).optString("userId"))) return members.getJSONObject(i);
        }
        return null;
    }

    private int deviceStatus(String userId) throws Exception {
        JSONObject m = member(userId);
        // Gives -1 when the member or its devices are missing, otherwise the status of the first
        // device; the tests read bit 1 of it as muted, so a status of 3 counts as muted and 2 does
        // not.
        return m == null || m.getJSONArray("device").length() == 0 ? -1 : m.getJSONArray("device").getJSONObject(0).getInt("status");
    }

    private String controller() throws Exception {
        // Reads the controller field of the conference document, which holds the userId of whoever
        // currently controls the room.
        return new JSONObject(live.document(conf.id, "conference")).getString("controller");
    }

    private void openParticipants() {
        ViewPager pager = activity.findViewById(R.id.view_content_pager);
        // Page 1 of the pager is taken to be the participants' tab; the short idle lets its list
        // bind rows before cell() lays it out.
        pager.setCurrentItem(1);
        idleFor(100);
    }

    private void click(int id) {
        View v = inPopup(id);
        // The message names the missing button by its resource entry name, so a failure shows
        // which control never appeared.
        assertNotNull("no visible button " + activity.getResources().getResourceEntryName(id), v);
        v.performClick();
    }

    @Test
    public void theHostMutesPromotesAndRemovesAMember() throws Exception {
        openParticipants();
        // Waiting for hasDevice as well as the cell makes sure the popup opens with the per-device
        // controls, not the ones for a member who is not connected.
        waitFor("the guest's cell with a device", () -> cell("嘉宾甲") != null
                && activity.getRecordInfo().findParticipant(guest.userId).hasDevice());
        cell("嘉宾甲").performClick();
        waitFor("the member's popup", () -> inPopup(R.id.btnEnd) != null);

        // In this popup btnEnd acts as mute, and the same popup then offers btnResume to unmute.
        click(R.id.btnEnd);
        waitFor("the guest muted", () -> (deviceStatus(guest.userId) & 1) == 1);
        // Checks that the change reaches the other phone too, as a notify frame on the members
        // channel carrying the new status.
        waitFor("the guest's patch", () -> other.frames.stream().anyMatch(f -> "notify".equals(f.optString("action"))
                && f.optString("channel").endsWith("/members") && f.optString("data").contains("status")));
        waitFor("the popup to offer unmuting", () -> inPopup(R.id.btnResume) != null);
        click(R.id.btnResume);
        waitFor("the guest unmuted", () -> (deviceStatus(guest.userId) & 1) == 0);

        // btnAccept hands control to the guest and btnReject takes it back; the server's
        // controller field is the proof each time.
        click(R.id.btnAccept);
        waitFor("the guest as controller", () -> guest.userId.equals(controller()));
        waitFor("the popup to offer taking it back", () -> inPopup(R.id.btnReject) != null);
        click(R.id.btnReject);
        waitFor("the host as controller again", () -> host.userId.equals(controller()));

        // btnReply removes the member: the server forgets both the membership and the guest's
        // devices, and the cell leaves the list.
        click(R.id.btnReply);
        waitFor("the guest removed", () -> conf.member(guest.userId) == null && live.devices(conf.id, guest.userId).isEmpty());
        waitFor("the guest's cell to go", () -> cell("嘉宾甲") == null);
    }

    @Test
    public void theHostCallsAMemberAgainAndCancelsTheCall() throws Exception {
        Account absent = newAccount("缺席者");
        // The member is invited but never logs in, so the popup offers calling rather than muting.
        conferences.invite(conf, absent.userId, null, null, false);
        openParticipants();
        waitFor("the absent member's cell", () -> cell("缺席者") != null);
        cell("缺席者").performClick();
        waitFor("the call button", () -> inPopup(R.id.btnCall) != null);
        click(R.id.btnCall);
        waitFor("the call ringing", () -> conferences.invitations().stream()
                .anyMatch(i -> i.invitee == absent && "ringing".equals(i.state)));
        // While ringing, the member gets a single device with callstate 1, which is below the
        // callstate 2 that waitInCall takes as being in the call.
        waitFor("the ringing device", () -> {
            JSONObject m = member(absent.userId);
            return m != null && m.getJSONArray("device").length() == 1
                    && m.getJSONArray("device").getJSONObject(0).getInt("callstate") == 1;
        });
        waitFor("the cancel button", () -> inPopup(R.id.btnCmdCancel) != null);
        click(R.id.btnCmdCancel);
        waitFor("the call cancelled", () -> conferences.invitations().stream()
                .noneMatch(i -> i.invitee == absent && "ringing".equals(i.state)));
        // Cancelling both ends the ringing invitation and removes the temporary device.
        waitFor("the ringing device gone", () -> member(absent.userId).getJSONArray("device").length() == 0);
    }

    @Test
    public void theHostInvitesMorePeople() {
        Account newcomer = newAccount("新同事");
        openParticipants();
        waitFor("the online-call cell", () -> cell("在线呼叫") != null);
        // Clearing the started activities first makes the next started activity the picker opened
        // by this tap.
        clearStarted();
        cell("在线呼叫").performClick();
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConferenceMemberSelectActivity.class.getName(), select.getComponent().getClassName());
        // Those already in the conference are marked in the picker.
        assertTrue(select.getStringArrayListExtra("com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_EXIST_LIST")
                .contains(guest.userId));
        ArrayList<Guest> picked = new ArrayList<>();
        picked.add(Guest.createSignedUp(newcomer.nickname, "", newcomer.userId, newcomer.mobile));
        // Stands in for the picker by handing its result straight back, with the newcomer as the
        // one guest picked.
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK,
                new Intent().putExtra(ConferenceMemberSelectActivity.EXTRA_RESUT_DATA, picked));
        waitFor("the newcomer called", () -> conferences.invitations().stream()
                .anyMatch(i -> i.invitee == newcomer && i.conference == conf && "ringing".equals(i.state)));
        assertNotNull(conf.member(newcomer.userId));
    }

    @Test
    public void knocksAtTheLockedRoomAreLetInOrRefused() throws Exception {
        // Sets bit 2 of the conference status on the stub server, which the room has to notice on
        // its own before the knocks.
        conf.status |= 2;
        waitFor("the lock in the room", () -> activity.getRecordInfo().getConferenceInfo().isLocked());
        Account knocker = newAccount("敲门人"), refused = newAccount("不速之客");
        OtherParticipant a = new OtherParticipant(knocker).login(), b = new OtherParticipant(refused).login();
        JSONObject knock = new JSONObject(a.call("POST", "/v1/confrooms/" + java.net.URLEncoder.encode(conf.roomId, "UTF-8") + "/knock",
                new JSONObject().put("userId", knocker.userId).put("msg", "我是新同事").toString()));
        // State 0 marks the knock as pending; after the host accepts it the server reports state
        // 1.
        assertEquals(0, knock.getInt("state"));
        b.call("POST", "/v1/confrooms/" + java.net.URLEncoder.encode(conf.roomId, "UTF-8") + "/knock",
                new JSONObject().put("userId", refused.userId).put("msg", "让我进去").toString());

        ListView knocks = activity.findViewById(R.id.list);
        // The knock panel must be visible and list both knocks before either one can be answered.
        waitFor("the two knocks in the panel", () -> {
            layOut(knocks);
            return knocks.getChildCount() == 2 && activity.findViewById(R.id.layout_knockpanel).getVisibility() == View.VISIBLE;
        });
        View first = rowFor(knocks, "敲门人"), second = rowFor(knocks, "不速之客");
        first.findViewById(R.id.btn_accept).performClick();
        // Only the tapped row waits for the answer; the other knock can still be answered.
        assertFalse(first.findViewById(R.id.btn_accept).isEnabled() || first.findViewById(R.id.btn_reject).isEnabled());
        assertTrue(second.findViewById(R.id.btn_accept).isEnabled() && second.findViewById(R.id.btn_reject).isEnabled());
        second.findViewById(R.id.btn_reject).performClick();
        waitFor("the answers", () -> live.pendingKnocks(conf.id).isEmpty());
        assertEquals(1, new JSONObject(a.call("GET", "/v1/confrooms/" + java.net.URLEncoder.encode(conf.roomId, "UTF-8") + "/knock/" + knock.getString("knockId"), null)).getInt("state"));
        assertNotNull(conf.member(knocker.userId));
        assertNull(conf.member(refused.userId));
        // Let in, the knocker may enter the locked room.
        a.call("GET", "/confcontrol/conferences/" + conf.id + "/resources", null);
    }

    private static View rowFor(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null && name.equals(title.getText().toString())) return list.getChildAt(i);
        }
        // Throwing here instead of returning null makes a missing row fail with its name rather
        // than later with a null pointer.
        throw new AssertionError("no knock row for " + name);
    }
}
