/*
 * Tests the common room page as a visitor against the stub server: following the room, entering a
 * private running event with its password, knocking at a locked event that the host rejects or
 * accepts, and opening an enterprise room page. runningEvent schedules an event as the owner
 * through an HTTP call with the owner's session, then switches the stub's conference object to
 * RUNNING so the page offers entry. The password and knock popups are found through the views held
 * by Robolectric's window manager, newest first. The host acts through callAs while the visitor
 * stays logged in the app, and entry is checked through the ConferenceMainTabActivity intent and
 * its ConferenceArgument.
 */
package com.pridarix.rooms;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.rooms.RoomTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.MeetingRoom;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.room.MeetingRoomForCommonActivity;
import com.pridarix.ui.conference.room.MeetingRoomForEnterpriseActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** Job 1: a room's page: the room and its event, following it, entering with the password or by knocking. */
@RunWith(ServerTestRunner.class)
public class RoomPageTest {
    /**
     * owner holds the room the page shows; visitor is the account logged in on the device.
     */
    private Account owner, visitor;
    private Activity launcher;

    @Before
    public void setUp() {
        // The nanoTime remainder (0 to 999) varies the nickname, and so the room name that roomOf
        // derives from it, between tests.
        owner = newAccount("房主" + System.nanoTime() % 1000);
        StubServer.shared().grant(owner, 0, 30);   // a trial: creating events is behind it
        visitor = newAccount("访客");
        // Granted up front so the entry flows find the audio permission already held.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A bare activity used as the Context for the launch methods.
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        clearStarted();
    }

    /** Opens the room page as the conference list does (launchWithRoomId), and waits for the room's name. */
    private MeetingRoomForCommonActivity open(String roomId) {
        // Started through the real launcher method, then its intent is picked up and the activity
        // built by hand from it.
        MeetingRoomForCommonActivity.launchWithRoomId(launcher, roomId);
        Intent intent = waitForStarted(MeetingRoomForCommonActivity.class);
        MeetingRoomForCommonActivity page = Robolectric.buildActivity(MeetingRoomForCommonActivity.class, intent).setup().get();
        // The title shows the room id once the room has loaded; for these rooms that id is
        // roomOf(owner).
        waitFor("the room", () -> roomId.equals(text(page, R.id.title_text_view)));
        // Laid out so the page's views get sizes before tests click them.
        layout(page);
        return page;
    }

    /** A view in the popup window shown last. */
    private static <T extends View> T popupView(Activity a, int id) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        // Walks from the window added last backwards, so the newest popup wins when an older
        // window has a view with the same id.
        for (int i = views.size() - 1; i >= 0; i--) {
            T v = views.get(i).findViewById(id);
            if (v != null) return v;
        }
        // Throws rather than returning null, so a missing popup fails at the lookup itself.
        throw new AssertionError("no popup shows view " + id);
    }

    /** The owner schedules an event in the room through the server (as ConfRoomCreateActivity does) and starts it. */
    private Conferences.Conference runningEvent(String subject, boolean privacy) throws Exception {
        // URLEncoder turns spaces into plus signs, which a path reads literally, so they become
        // %20; schedtime is the current time in seconds.
        String reply = callAs(owner, "POST", "/v1/confrooms/" + java.net.URLEncoder.encode(roomOf(owner), "UTF-8").replace("+", "%20") + "/conferences",
                "{\"type\":\"schedule\",\"subject\":\"" + subject + "\",\"privacy\":" + privacy
                        + ",\"schedtime\":" + System.currentTimeMillis() / 1000 + "}");
        // The reply's confid selects the stub's own conference object, so the change below alters
        // what the server returns.
        Conferences.Conference c = conferences.get(new JSONObject(reply).getString("confid"));
        // A scheduled event isn't running yet; RUNNING makes the page offer entry.
        c.state = Conferences.RUNNING;
        return c;
    }

    @Test
    public void aVisitorSeesTheRoomAndFollowsIt() {
        login(visitor);
        MeetingRoomForCommonActivity page = open(roomOf(owner));
        TextView nickname = page.findViewById(R.id.tvNickname);
        assertEquals(owner.nickname, nickname.getText().toString());
        Button follow = page.findViewById(R.id.btnFollow);
        assertEquals("关注", follow.getText().toString());

        follow.performClick();
        // Following is asynchronous: the server record is awaited first, then the new button
        // label.
        waitFor("the follow", () -> rooms.followerIds(roomOf(owner)).contains(visitor.userId));
        waitFor("the button", () -> "已关注".equals(follow.getText().toString()));
        // Once followed, the button stays disabled.
        assertFalse(follow.isEnabled());
    }

    @Test
    public void aPrivateEventIsEnteredWithItsPasswordAndAWrongOneIsRefused() throws Exception {
        Conferences.Conference c = runningEvent("闭门研讨", true);
        login(visitor);
        MeetingRoomForCommonActivity page = open(roomOf(owner));
        Button enter = page.findViewById(R.id.btnEnterRoom);
        // The label changes once the running private event has loaded; this one means entry by
        // password.
        waitFor("the event", () -> "凭密码参加".equals(enter.getText().toString()));
        assertEquals("闭门研讨", text(page, R.id.tvMyMeetingName));

        enter.performClick();
        EditText password = popupView(page, R.id.editText_conf_id);
        // Picks a wrong password that surely differs from the real one: if the real one is 000000,
        // 111111 is typed instead.
        password.setText("000000".equals(c.password) ? "111111" : "000000");
        popupView(page, R.id.btn_submit_confrom_id).performClick();
        // The popup stays open after the refusal, so the same field and button are used again with
        // the right password.
        waitForToast("会议密码错误");

        password.setText(c.password);
        popupView(page, R.id.btn_submit_confrom_id).performClick();
        Intent live = waitForStarted(ConferenceMainTabActivity.class);
        // Entry passes the event and the entering user to the live screen in this serializable
        // extra.
        ConferenceArgument argument = (ConferenceArgument) live.getSerializableExtra("key_conference_argument");
        assertEquals(c.id, argument.getConferenceId());
        assertEquals(visitor.userId, argument.getUserId());
    }

    @Test
    public void aKnockAtALockedEventIsRefusedByTheHost() throws Exception {
        Conferences.Conference c = runningEvent("内部例会", false);
        // Sets the value-2 bit of status while keeping the others; the page then asks for a knock
        // instead of entry.
        c.status |= 2;
        login(visitor);
        MeetingRoomForCommonActivity page = open(roomOf(owner));
        Button enter = page.findViewById(R.id.btnEnterRoom);
        waitFor("the event", () -> "需要敲门".equals(enter.getText().toString()));

        enter.performClick();
        EditText reason = popupView(page, R.id.editText_knock_reason);
        // The knock reason comes prefilled, and the server records it as the knock's msg.
        assertEquals("我是访客", reason.getText().toString());
        Button knock = popupView(page, R.id.btn_submit_confrom_id);
        knock.performClick();
        // The button is disabled while the knock waits for an answer.
        waitFor("the knock", () -> !knock.isEnabled());

        // the host refuses it in the live room
        JSONObject knocks = new JSONObject(callAs(owner, "GET", "/conferences/" + c.id + "/knocks?limit=20", null));
        assertEquals(1, knocks.getJSONArray("data").length());
        assertEquals("我是访客", knocks.getJSONArray("data").getJSONObject(0).getString("msg"));
        // Rejecting with a message; that message is what the popup is expected to show.
        callAs(owner, "POST", "/conferences/" + c.id + "/knock/" + knocks.getJSONArray("data").getJSONObject(0).getString("knockId"),
                "{\"action\":\"reject\",\"msg\":\"不方便\"}");

        TextView message = popupView(page, R.id.text_conf_msg);
        waitFor("the answer", () -> {
            // Each poll moves the main looper clock by one second so the popup's polling timer
            // fires.
            advance(1000);
            return "不方便".equals(message.getText().toString());
        });
        // The button comes back after the refusal, and no screen was started.
        assertTrue(knock.isEnabled());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aKnockTheHostAcceptsEntersTheEvent() throws Exception {
        Conferences.Conference c = runningEvent("内部例会", false);
        c.status |= 2;
        login(visitor);
        MeetingRoomForCommonActivity page = open(roomOf(owner));
        Button enter = page.findViewById(R.id.btnEnterRoom);
        waitFor("the event", () -> "需要敲门".equals(enter.getText().toString()));
        enter.performClick();
        Button knock = popupView(page, R.id.btn_submit_confrom_id);
        knock.performClick();
        waitFor("the knock", () -> !knock.isEnabled());

        JSONObject knocks = new JSONObject(callAs(owner, "GET", "/conferences/" + c.id + "/knocks?limit=20", null));
        callAs(owner, "POST", "/conferences/" + c.id + "/knock/" + knocks.getJSONArray("data").getJSONObject(0).getString("knockId"),
                "{\"action\":\"accept\",\"msg\":\"请进\"}");
        // The popup polls once a second while no poll is in flight.
        waitFor("the answer", () -> {
            // Moves the clock in 100 ms steps; peek leaves the started intent queued so
            // waitForStarted below still finds it.
            advance(100);
            return shadowOf(app()).peekNextStartedActivity() != null;
        });
        Intent live = waitForStarted(ConferenceMainTabActivity.class);
        assertEquals(c.id, ((ConferenceArgument) live.getSerializableExtra("key_conference_argument")).getConferenceId());
        // Accepting the knock made the visitor a member of the event.
        assertTrue(c.involves(visitor));
    }

    @Test
    public void anEnterpriseRoomOpensItsOwnPage() {
        Account demo = demo();
        // The demo account logs in with the stub's fixed demo password.
        login(demo, stubserver.StubServer.DEMO_PASSWORD);
        // An anonymous JSONObject subclass fills its fields in an initializer; put throws a
        // checked exception, so it is wrapped.
        MeetingRoom room = new MeetingRoom(new org.json.JSONObject() {
            {
                try {
                    put("id", "演示企业发布厅");
                    put("name", "演示企业发布厅");
                    // The organization flag is what makes this an enterprise room.
                    put("isorganization", true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        MeetingRoomForEnterpriseActivity.startWithRoom(launcher, room);
        Intent intent = waitForStarted(MeetingRoomForEnterpriseActivity.class);
        MeetingRoomForEnterpriseActivity page = Robolectric.buildActivity(MeetingRoomForEnterpriseActivity.class, intent).setup().get();
        // The page must not finish itself on opening with this room.
        assertFalse(page.isFinishing());
        // The toolbar title is awaited first, then the page is laid out so tvTitle can be read.
        waitFor("the room", () -> "演示企业发布厅".equals(text(page, R.id.toolbar_title)));
        layout(page);
        TextView title = page.findViewById(R.id.tvTitle);
        assertEquals("演示企业发布厅", title.getText().toString());
    }
}
