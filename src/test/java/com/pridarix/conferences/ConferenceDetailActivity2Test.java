/*
 * Drives the conference detail screen end to end against the shared server. Each test logs in and
 * creates or schedules a conference on the server. It then opens the screen the way a tapped
 * notification does, clicks views and dialogs, and waits until both the server's records and the
 * screen show the result. open builds the activity from the intent the push receiver started.
 * openLoaded also waits for the loaded detail, so no click lands on an empty screen. Some tests
 * change the server's member records directly before opening, so the screen loads that state.
 */
package com.pridarix.conferences;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.conferences.ConferenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlanix.push_library.platform.thirdpush.ThirdPushMessageReceiver;
import com.pridarix.R;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.ui.ContactsEntryActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceDetailActivity2;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.widget.dialog.RejectInvitationDialog;
import com.pridarix.ui.widget.dialog.RejectReasonDialog;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.ArrayList;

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

/**
 * Job 3: the detail of a conference (opened from push): answering an invitation with a reason, the
 * owner's member menu (invite again, remove), inviting contacts, deleting, joining, and the error paths.
 */
@RunWith(ServerTestRunner.class)
public class ConferenceDetailActivity2Test {
    /**
     * Fresh accounts for every test: owner schedules or creates the conference, invitee is invited
     * and answers.
     */
    private Account owner, invitee;

    @Before
    public void setUp() {
        owner = newAccount("发起人");
        StubServer.shared().grant(owner, 0, 30);   // a trial: convening is behind it
        invitee = newAccount("受邀人");
        // Granted before any screen opens, so the code under test finds RECORD_AUDIO already held.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Called last in setUp, after the accounts and grant exist, so the starts the tests wait
        // for come from the test body.
        clearStarted();
    }

    /** Opens the detail the way push does: a tap on a conference notification (type 2) of the third-party push. */
    private ConferenceDetailActivity2 open(String confId) {
        // The payload's type 2 with confid is what the receiver's click handler turns into a start
        // of the detail screen, as the waitForStarted below checks.
        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"type\":2,\"confid\":\"" + confId + "\"}");
        new ThirdPushMessageReceiver().onNotificationMessageClicked(app(), message);
        // The receiver, not the test, starts the screen, so the activity is built from the intent
        // it started and gets exactly the extras push would give it.
        Intent intent = waitForStarted(ConferenceDetailActivity2.class);
        // setup() runs the activity through create, start and resume, so the screen has begun
        // loading when it is returned.
        ActivityController<ConferenceDetailActivity2> c = Robolectric.buildActivity(ConferenceDetailActivity2.class, intent).setup();
        return c.get();
    }

    private ConferenceDetailActivity2 openLoaded(Conferences.Conference conf) {
        ConferenceDetailActivity2 activity = open(conf.id);
        TextView subject = activity.findViewById(R.id.subject_txtview);
        // Waiting on both the subject text and the visible main layout means the fetched detail is
        // on screen, not just the empty layout.
        waitFor("the detail", () -> conf.subject.equals(subject.getText().toString())
                && activity.findViewById(R.id.main_content_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * The last dialog shown; each test reads it right after the click that opens a dialog.
     */
    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void reload(ConferenceDetailActivity2 activity) {
        activity.onRefresh();
    }

    @Test
    public void anInviteeDeclinesWithAReasonAndCanNoLongerAnswer() {
        login(owner);
        Conferences.Conference conf = schedule("季度规划", invitee);
        login(invitee);
        ConferenceDetailActivity2 activity = openLoaded(conf);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.take_part_layout).getVisibility());
        // After opening, the invitee's answer buttons are shown and the server records the
        // invitation as READ.
        assertEquals(Conferences.READ, conf.member(invitee.userId).schedState);

        activity.findViewById(R.id.reject_btn).performClick();
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof RejectInvitationDialog);
        ((EditText) dialog.findViewById(R.id.reject_reason_input)).setText("那天出差");
        dialog.findViewById(R.id.reject_confirm_btn).performClick();

        // First the server's answer, then the screen's reload hiding the answer buttons; the
        // second wait can only pass once the screen has fetched the detail again.
        waitFor("the answer", () -> conf.member(invitee.userId).schedState == Conferences.REJECTED);
        assertEquals("那天出差", conf.member(invitee.userId).rejectReason);
        waitFor("the reload", () -> activity.findViewById(R.id.take_part_layout).getVisibility() != View.VISIBLE);
    }

    @Test
    public void anInviteeAccepts() {
        login(owner);
        Conferences.Conference conf = schedule("培训", invitee);
        login(invitee);
        ConferenceDetailActivity2 activity = openLoaded(conf);
        activity.findViewById(R.id.agree_btn).performClick();
        waitFor("the answer", () -> conf.member(invitee.userId).schedState == Conferences.ACCEPTED);
        // Once accepted, the invitee may add files but no longer sees the answer buttons.
        waitFor("the reload", () -> activity.findViewById(R.id.sharing_add_btn).getVisibility() == View.VISIBLE);
        // After accepting, the answer layout stays hidden.
        assertFalse(activity.findViewById(R.id.take_part_layout).getVisibility() == View.VISIBLE);
    }

    /** The member menu of the owner: a member who declined is shown the reason and invited again by id. */
    @Test
    public void theOwnerInvitesAgainAMemberWhoDeclined() {
        login(owner);
        Conferences.Conference conf = schedule("发布评审", invitee);
        // m is the server's own member record, so setting its fields before opening makes the
        // screen load a member who declined with that reason.
        Conferences.Member m = conf.member(invitee.userId);
        m.schedState = Conferences.REJECTED;
        m.rejectReason = "时间冲突";
        ConferenceDetailActivity2 activity = openLoaded(conf);
        // The label shows (1) for the single invitee; removing that invitee in a later test brings
        // it to (0).
        assertEquals("(1)", ((TextView) activity.findViewById(R.id.memeber_count_txtview)).getText().toString());

        // Position 0 is the invitee's row; the owner's menu for that member opens as an
        // AlertDialog.
        clickMember(activity, 0);
        AlertDialog menu = (AlertDialog) latestDialog();
        // performItemClick fires the list's item listener as a tap would; the items depend on the
        // member's state, so index 0 holds only for a declined member.
        menu.getListView().performItemClick(menu.getListView(), 0, 0);   // 拒绝原因
        Dialog reason = latestDialog();
        assertTrue(reason instanceof RejectReasonDialog);
        assertTrue(((TextView) reason.findViewById(R.id.reject_reason_text)).getText().toString().contains("时间冲突"));
        // Confirming in the reason dialog invites again: the server resets the member to UNREAD
        // and empties the reason.
        reason.findViewById(R.id.reject_confirm_btn).performClick();

        waitFor("the new invitation", () -> m.schedState == Conferences.UNREAD);
        assertEquals("", m.rejectReason);
    }

    @Test
    public void theOwnerRemovesAMember() {
        login(owner);
        Conferences.Conference conf = schedule("小组会", invitee);
        ConferenceDetailActivity2 activity = openLoaded(conf);
        clickMember(activity, 0);
        AlertDialog menu = (AlertDialog) latestDialog();
        // The remove item sits at index 2 only because the member is still unread; a member in
        // another state gets a different menu.
        menu.getListView().performItemClick(menu.getListView(), 2, 2);   // 移除 (an unread member)
        // Removal deletes the member record itself, so member() returns null rather than a member
        // in some other state.
        waitFor("the removal", () -> conf.member(invitee.userId) == null);
        waitFor("the reload", () -> "(0)".equals(((TextView) activity.findViewById(R.id.memeber_count_txtview)).getText().toString()));
    }

    @Test
    public void theOwnerInvitesPickedContacts() {
        login(owner);
        // Scheduled with no invitees; the two picked contacts below bring members to 3.
        Conferences.Conference conf = schedule("客户回访");
        ConferenceDetailActivity2 activity = openLoaded(conf);
        activity.findViewById(R.id.member_add_btn).performClick();
        // The add button starts the contact picker for a result; its intent is kept so the result
        // can be delivered against it.
        Intent pick = waitForStarted(ContactsEntryActivity.class);

        ArrayList<ContactSelectable> picked = new ArrayList<>();
        // A number with no account behind it and the invitee's number: the first is stored under
        // phone:13700001111, the second under the invitee's user id.
        picked.add(new ContactSelectable(new Contact("王五", "13700001111")));
        picked.add(new ContactSelectable(new Contact("受邀人", invitee.mobile)));
        // The picked list is handed back under extra_result_phone_data, as the picker's result
        // with RESULT_OK.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("extra_result_phone_data", picked));

        waitFor("the invitations", () -> conf.members.size() == 3);
        assertNotNull(conf.member(invitee.userId));
        assertNotNull(conf.members.get("phone:13700001111"));
    }

    @Test
    public void theOwnerCancelsAScheduledConferenceFromTheMoreMenu() {
        login(owner);
        Conferences.Conference conf = schedule("年会彩排", invitee);
        ConferenceDetailActivity2 activity = openLoaded(conf);
        View more = activity.findViewById(R.id.topbar_more_btn);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The more button shows a PopupWindow rather than a dialog, so it is read from the
        // application's shadow.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Item 0 is the cancel action; the adapter's own item id is passed so the click reports
        // what a real tap would.
        items.performItemClick(items.getChildAt(0), 0, items.getAdapter().getItemId(0));   // 取消预约
        // A confirmation AlertDialog must be showing before anything is cancelled; its positive
        // button confirms.
        waitFor("the confirmation", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the cancellation", () -> conf.state == Conferences.CANCELLED);
        waitFor("the reload", () -> "已被取消".equals(((TextView) activity.findViewById(R.id.conf_state_txtview)).getText().toString()));
    }

    /**
     * Depth-first search for the first ListView: returns v if it is one, otherwise recurses
     * through a ViewGroup's children in order, and returns null when none is found, as for a leaf
     * view that is not a list.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anEndedConferenceIsDeletedFromTheRecords() {
        login(owner);
        // Created directly on the server and then ended, so the detail shows the ended state with
        // the reconvene and delete buttons.
        Conferences.Conference conf = conferences.create(owner, "旧会议", "conference");
        conferences.end(conf);
        ConferenceDetailActivity2 activity = openLoaded(conf);
        assertEquals("已结束", ((TextView) activity.findViewById(R.id.conf_state_txtview)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reconvence_btn).getVisibility());

        activity.findViewById(R.id.delete_conference_btn).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting only hides the conference for the owner (hiddenFor) and finishes the screen
        // with result code 3 and the conference id.
        waitFor("the deletion", activity::isFinishing);
        assertTrue(conf.hiddenFor.contains(owner.userId));
        assertEquals(3, shadowOf(activity).getResultCode());
        assertEquals(conf.id, shadowOf(activity).getResultIntent().getStringExtra("extra_conference_id"));
    }

    @Test
    public void joiningARunningConferenceOpensTheLiveRoom() {
        login(owner);
        Conferences.Conference conf = conferences.create(owner, "进行中的会", "conference");
        conferences.invite(conf, invitee.userId, null, null, true);
        login(invitee);
        ConferenceDetailActivity2 activity = openLoaded(conf);
        assertEquals("进行中", ((TextView) activity.findViewById(R.id.conf_state_txtview)).getText().toString());
        activity.findViewById(R.id.join_conference_btn).performClick();
        // Join starts the live room for this conference id and finishes the detail screen.
        assertEquals(conf.id, argumentOf(waitForStarted(ConferenceMainTabActivity.class)).getConferenceId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aConferenceThatNoLongerExistsSaysSoAndCloses() {
        login(owner);
        // An id with no conference on the server: the screen shows a message and closes once it is
        // acknowledged.
        ConferenceDetailActivity2 activity = open("00000000-0000-0000-0000-000000000001");
        waitFor("the message", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals("会议数据已不存在", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", activity::isFinishing);
    }

    @Test
    public void anExpiredSessionGoesBackToTheMainScreen() {
        login(owner);
        Conferences.Conference conf = conferences.create(owner, "会话过期", "conference");
        // Ending the owner's sessions on the server makes the detail's load fail as expired, which
        // sends the app back to the main screen.
        server.state().endSessions(owner.userId);
        open(conf.id);
        assertNotNull(waitForStarted(MainTabActivity.class));
    }

    /**
     * A RecyclerView creates no rows until it is measured and laid out. Each poll therefore
     * measures it at 1080 wide and at most 400 high, lays it out, and asks for the row. The wait
     * ends once the row at position exists, which needs the adapter's data to have arrived.
     */
    private static void clickMember(ConferenceDetailActivity2 activity, int position) {
        RecyclerView members = activity.findViewById(R.id.members_recyclerview);
        waitFor("the member list", () -> {
            members.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
            members.layout(0, 0, 1080, members.getMeasuredHeight());
            return members.findViewHolderForAdapterPosition(position) != null;
        });
        RecyclerView.ViewHolder holder = members.findViewHolderForAdapterPosition(position);
        holder.itemView.performClick();
    }
}
