/*
 * Drives an event's result pages in Robolectric against the stub server, once as the owner and
 * once as a visitor or guest. Each test creates accounts and events through the statically
 * imported helpers and logs one user in. It then starts a page through the page's own start method
 * from a plain launcher activity and follows the recorded Intent to build it. Rows of a page's
 * list exist only after layout, so row and waitForRow lay the page out before looking them up;
 * popup views are found through the window manager's list of attached views. Server-side changes
 * are made on the Conferences objects or by calls as the owner, and pages are reopened or waited
 * on to see them.
 */
package com.pridarix.rooms;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.rooms.RoomTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvora.model.Attendee;
import com.pridarix.R;
import com.pridarix.ServerTestSupport;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.Guest;
import com.pridarix.model.UserSummary;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.room.ConferenceResultAbsenceActivity;
import com.pridarix.ui.conference.room.ConferenceResultEnrollmentActivity;
import com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity;
import com.pridarix.ui.conference.room.ConferenceResultForVisitorActivity;
import com.pridarix.ui.conference.room.ConferenceResultPresentActivity;
import com.pridarix.ui.conference.room.ConferenceResultSpecialGuestActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.ServerTestRunner;

/** Job 4: an event's result page, for its owner (share, stats and lists, delete) and for a visitor (enroll, answer, enter). */
@RunWith(ServerTestRunner.class)
public class EventResultTest {
    /**
     * Three new accounts for every test. The owner's name gets a nanoTime suffix from 0 to 999,
     * for example 主持417; the other two keep fixed nicknames that the tests compare against.
     */
    private Account owner, guest, visitor;
    private Activity launcher;

    @Before
    public void setUp() {
        owner = newAccount("主持" + System.nanoTime() % 1000);
        guest = newAccount("特邀嘉宾");
        visitor = newAccount("观众");
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The launcher is the context every start method is called on. clearStarted empties the
        // record of started activities, so waits see only Intents the test itself triggers.
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        clearStarted();
    }

    /**
     * Waits until an Intent for this type has been started, then builds and sets up the activity
     * with it.
     */
    private <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, waitForStarted(type)).setup().get();
    }

    /** A view in the event page's list (rows exist once laid out). */
    private static <T extends View> T row(Activity page, int id) {
        // Lays the page out first, since list rows exist only after layout.
        layout(page);
        return page.findViewById(id);
    }

    /**
     * Walks the attached window views from the newest down, so the most recently shown popup wins
     * when several contain the id; fails if none does.
     */
    private static <T extends View> T popupView(Activity a, int id) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            T v = views.get(i).findViewById(id);
            if (v != null) return v;
        }
        throw new AssertionError("no popup shows view " + id);
    }

    /** Clicks the first row of a group of the owner's page (the list clicks only rows its adapter lets be selected). */
    private static void clickChild(ConferenceResultForOwnerActivity page, int group) {
        ExpandableListView list = page.findViewById(R.id.expan_list_view);
        layout(page);
        // Converts group and first child to a flat list position. The clicked view is picked by
        // subtracting the first visible position: flat 5 with first visible 2 is child view 3.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        assertTrue("the row can't be clicked", list.getAdapter().isEnabled(flat));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
    }

    private ConferenceResultForOwnerActivity openAsOwner(Conferences.Conference c) {
        // start4 takes only the event id. The wait on the title showing the subject shows the
        // event has loaded from the server.
        ConferenceResultForOwnerActivity.start4(launcher, c.id);
        ConferenceResultForOwnerActivity page = follow(ConferenceResultForOwnerActivity.class);
        waitFor("the event", () -> c.subject.equals(text(page, R.id.title_tv)));
        return page;
    }

    private ConferenceResultForVisitorActivity openAsVisitor(Conferences.Conference c) {
        ConferenceResultForVisitorActivity.start(launcher, c.id);
        ConferenceResultForVisitorActivity page = follow(ConferenceResultForVisitorActivity.class);
        waitFor("the event", () -> c.subject.equals(text(page, R.id.tv_title)));
        return page;
    }

    @Test
    public void theOwnerSharesAComingEventAndSeesItsGuestsAndEnrollments() {
        Conferences.Conference c = event(owner, "新品发布");
        // One invited guest and one enrollment, so the guest and enrollment rows each lead to a
        // list of one. The summary shows "1人 " with its trailing space.
        conferences.invite(c, guest.userId, null, null, false);
        rooms.enroll(c.id, visitor.userId);
        login(owner);
        ConferenceResultForOwnerActivity page = openAsOwner(c);
        TextView countdown = row(page, R.id.text2);
        assertNotNull(countdown);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_setting).getVisibility());
        assertNotNull(findText(page.getWindow().getDecorView(), "1人 "));

        // share: copy the link
        Button share = row(page, R.id.btn_join);
        share.performClick();
        // The widest share option copies the event's mobile link, baseUrl plus
        // /mobile/conferences/ plus the id, and toasts on success.
        popupView(page, R.id.option_share_max_width).performClick();
        waitForToast("复制链接成功");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(server.baseUrl() + "/mobile/conferences/" + c.id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the guests and the enrollments: their rows are tapped
        clearStarted();
        clickChild(page, ConferenceResultForOwnerActivity.GROUP_SPECIAL_GUEST);
        ConferenceResultSpecialGuestActivity guests = follow(ConferenceResultSpecialGuestActivity.class);
        ListView guestList = guests.findViewById(R.id.list_record);
        waitFor("the guests", () -> guestList.getAdapter().getCount() == 1);
        assertEquals("特邀嘉宾", ((Guest) guestList.getAdapter().getItem(0)).nickname);
        clickChild(page, ConferenceResultForOwnerActivity.GROUP_ENROLLMENT);
        ConferenceResultEnrollmentActivity enrolled = follow(ConferenceResultEnrollmentActivity.class);
        ListView enrolledList = enrolled.findViewById(R.id.list_view);
        waitFor("the enrollments", () -> enrolledList.getAdapter().getCount() == 1);
        assertEquals("观众", ((UserSummary) enrolledList.getAdapter().getItem(0)).nickname);
    }

    @Test
    public void theOwnerSeesWhoTookPartAndWhoWasAbsentAndDeletesThePastEvent() {
        Account absent = newAccount("缺席者");
        // guest and visitor took part; the invited but absent account makes one absence. The
        // participation count of 4 includes everyone the event lists as a member.
        Conferences.Conference c = pastEvent(owner, "上月例会", guest, visitor);
        conferences.invite(c, absent.userId, null, null, false);
        login(owner);
        ConferenceResultForOwnerActivity page = openAsOwner(c);
        TextView absence = row(page, R.id.absence_tv);
        assertEquals("1", absence.getText().toString());
        assertEquals("4", ((TextView) row(page, R.id.text1)).getText().toString());   // 参与: every member
        assertNotNull(findText(page.getWindow().getDecorView(), "本场活动已结束"));

        clearStarted();
        row(page, R.id.item1).performClick();
        ConferenceResultPresentActivity present = follow(ConferenceResultPresentActivity.class);
        ListView came = present.findViewById(R.id.list_record);
        // The attendance list fills from the server, so the wait is for both attendees, in the
        // order guest then visitor.
        waitFor("the attendance list", () -> came.getAdapter().getCount() == 2);
        assertEquals(guest.userId, ((Attendee) came.getAdapter().getItem(0)).getUserId());
        assertEquals(visitor.userId, ((Attendee) came.getAdapter().getItem(1)).getUserId());

        // The absence list is opened through its start method from the page here, while the next
        // test reaches it by tapping item2.
        ConferenceResultAbsenceActivity.start(page, c.id);
        ConferenceResultAbsenceActivity absentList = follow(ConferenceResultAbsenceActivity.class);
        ListView list = absentList.findViewById(R.id.list_view);
        waitFor("the absent", () -> list.getAdapter().getCount() >= 1);

        // On a past event btn_share leads to deletion. The first dialog asks for confirmation, the
        // server then hides the event for the owner, and a second showing dialog, different from
        // the first, must be confirmed before the page finishes.
        page.findViewById(R.id.btn_share).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> c.hiddenFor.contains(owner.userId));
        waitFor("the done dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the page to close", page::isFinishing);
    }

    @Test
    public void anEndedEventCountsEveryMemberAndListsWhoCameAndWhoDidNot() {
        Account absent = newAccount("缺席者");
        // Here the owner is among those who took part, so three came, one stayed away, and the
        // participation count is still 4.
        Conferences.Conference c = pastEvent(owner, "周例会", owner, guest, visitor);
        conferences.invite(c, absent.userId, null, null, false);
        login(owner);
        ConferenceResultForOwnerActivity page = openAsOwner(c);
        assertEquals("4", ((TextView) row(page, R.id.text1)).getText().toString());   // 参与
        assertEquals("1", ((TextView) row(page, R.id.absence_tv)).getText().toString());

        clearStarted();
        row(page, R.id.item1).performClick();
        ListView came = follow(ConferenceResultPresentActivity.class).findViewById(R.id.list_record);
        waitFor("the attendance list", () -> came.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {   // a time in the room for the one who left early and for those who stayed
            TextView time = came.getAdapter().getView(i, null, came).findViewById(R.id.mobile);
            assertTrue(((Attendee) came.getAdapter().getItem(i)).getNickName(), time.getText().toString().endsWith("分钟"));
        }
        row(page, R.id.item2).performClick();
        ListView absence = follow(ConferenceResultAbsenceActivity.class).findViewById(R.id.list_view);
        waitFor("the absence list", () -> absence.getAdapter().getCount() > 0);
        assertEquals(1, absence.getAdapter().getCount());

        // a guest's page counts the same attendance
        login(guest);
        // The guest's visitor page is expected to show the same three attendees, as "3人 " with a
        // trailing space.
        ConferenceResultForVisitorActivity visit = openAsVisitor(c);
        TextView attendance = row(visit, R.id.tv_count);
        assertNotNull(findText(visit.getWindow().getDecorView(), "出席名单"));
        assertEquals("3人 ", attendance.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // bitmaps as on a device: a recycled one cannot be scaled
    public void anOwnerWithoutAvatarSharesAComingEventToWeChatTwice() {
        Conferences.Conference c = event(owner, "季度复盘");
        login(owner);
        ConferenceResultForOwnerActivity page = openAsOwner(c);
        // the share image loads and the page goes to WeChat's SDK; a second share reuses the cached image
        for (int i = 0; i < 2; i++) {
            // Each round starts from an empty ShadowLog, so nothing logged by the first share
            // remains when the second one is checked.
            ShadowLog.clear();
            row(page, R.id.btn_join).performClick();
            // The option_accept_sip entry of the share popup is the WeChat choice; it toasts that
            // WeChat is starting before the request goes out.
            popupView(page, R.id.option_accept_sip).performClick();
            waitForToast("正在启动微信...");
            waitFor("the request to WeChat", ServerTestSupport::sentToWeChat);
        }
    }

    @Test
    public void aVisitorEnrollsAndEntersWhenTheEventRuns() {
        Conferences.Conference c = event(owner, "公开课");
        login(visitor);
        ConferenceResultForVisitorActivity page = openAsVisitor(c);
        TextView countdown = row(page, R.id.tv_subtitle);
        assertNotNull(countdown);
        // Before the event starts the page shows a countdown and the note that entry opens ten
        // minutes early.
        assertNotNull(findText(page.getWindow().getDecorView(), "可以提前10分钟进场"));

        Button enroll = row(page, R.id.bt_restricted);
        enroll.performClick();
        waitFor("the enrollment", () -> rooms.enrolledIds(c.id).contains(visitor.userId));
        // After enrolling, the enter row appears but stays disabled, since the event has not
        // started.
        Button enter = notNull("the enter row", waitForRow(page, R.id.bt_enter));
        assertFalse(enter.isEnabled());

        // the event starts: entering opens the live room
        c.state = Conferences.RUNNING;
        page.finish();
        ConferenceResultForVisitorActivity again = openAsVisitor(c);
        Button enterNow = notNull("the enter row", waitForRow(again, R.id.bt_enter));
        waitFor("entry", enterNow::isEnabled);
        assertEquals("进场互动", enterNow.getText().toString());
        enterNow.performClick();
        Intent live = waitForStarted(ConferenceMainTabActivity.class);
        // The live room receives a ConferenceArgument under "key_conference_argument" carrying
        // this event's id.
        assertEquals(c.id, ((ConferenceArgument) live.getSerializableExtra("key_conference_argument")).getConferenceId());
    }

    private static <T extends View> T waitForRow(Activity page, int id) {
        // A lambda cannot assign to a local variable, so the last view found is kept in a
        // one-element array and cast to the caller's type after the wait.
        final Object[] found = new Object[1];
        waitFor("row " + id, () -> (found[0] = row(page, id)) != null);
        @SuppressWarnings("unchecked") T v = (T) found[0];
        return v;
    }

    @Test
    public void anInvitedGuestAcceptsThenDeclinesWithAReason() {
        Conferences.Conference c = event(owner, "年度总结");
        conferences.invite(c, guest.userId, null, null, false);
        login(guest);
        ConferenceResultForVisitorActivity page = openAsVisitor(c);
        Button yes = waitForRow(page, R.id.bt_register);
        assertEquals("参加", yes.getText().toString());
        yes.performClick();
        // Accepting sets the member's schedState to ACCEPTED on the server, and the button then
        // reads "已确定参加".
        waitFor("the answer", () -> c.member(guest.userId).schedState == Conferences.ACCEPTED);
        waitFor("the button", () -> "已确定参加".equals(((Button) row(page, R.id.bt_register)).getText().toString()));

        Button no = row(page, R.id.bt_unregister);
        no.performClick();
        // Declining opens a popup for the reason; submitting it must set REJECTED, store the
        // reason as given, and change the decline button's text.
        EditText reason = popupView(page, R.id.editText_conf_id);
        reason.setText("出差");
        popupView(page, R.id.btn_submit_confrom_id).performClick();
        waitFor("the refusal", () -> c.member(guest.userId).schedState == Conferences.REJECTED);
        assertEquals("出差", c.member(guest.userId).rejectReason);
        waitFor("the button", () -> "已拒绝参加".equals(((Button) row(page, R.id.bt_unregister)).getText().toString()));
    }

    @Test
    public void aStrangerKnocksAtALockedRunningEventAndIsLetIn() throws Exception {
        Conferences.Conference c = event(owner, "闭门会");
        c.state = Conferences.RUNNING;
        // The running event also has a bit set in status, leaving its other bits as they were; in
        // that state the visitor is offered a knock button.
        c.status |= 2;
        login(visitor);
        ConferenceResultForVisitorActivity page = openAsVisitor(c);
        Button knock = waitForRow(page, R.id.bt_knock);
        knock.performClick();
        EditText reason = popupView(page, R.id.editText_knock_reason);
        // The prefilled reason is "我是" followed by the visitor's nickname, 观众.
        assertEquals("我是观众", reason.getText().toString());
        Button send = popupView(page, R.id.btn_submit_confrom_id);
        send.performClick();
        // The send button disables itself once the knock has gone out.
        waitFor("the knock", () -> !send.isEnabled());

        // the host lets the visitor in from the live room
        JSONObject knocks = new JSONObject(callAs(owner, "GET", "/conferences/" + c.id + "/knocks?limit=20", null));
        assertEquals("我是观众", knocks.getJSONArray("data").getJSONObject(0).getString("msg"));
        callAs(owner, "POST", "/conferences/" + c.id + "/knock/" + knocks.getJSONArray("data").getJSONObject(0).getString("knockId"),
                "{\"action\":\"accept\",\"msg\":\"请进\"}");
        // Lets 1000 ms pass through advance before the page is expected to start the live room for
        // the accepted knock.
        advance(1000);
        Intent live = waitForStarted(ConferenceMainTabActivity.class);
        assertEquals(c.id, ((ConferenceArgument) live.getSerializableExtra("key_conference_argument")).getConferenceId());
    }
}
