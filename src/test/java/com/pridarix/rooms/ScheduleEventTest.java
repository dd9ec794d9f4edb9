/*
 * Walks a room owner through scheduling and managing events against the stub server. The create
 * screen refuses an empty subject, then takes a guest picked by phone, and creating leads to the
 * owner's result page for the stored event. Screens started for a result are built by hand from
 * the intent in the shadow, and their result is handed back with receiveResult, since the
 * hand-built activities aren't linked. Other tests check adding followers as guests with a
 * pull-down refresh, agenda items with a speaker, the settings screen's save and cancel, and the
 * rule that a summary can be written only once the event has taken place. Checks read the stub's
 * conference objects and the rooms API directly.
 */
package com.pridarix.rooms;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.rooms.RoomTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.R;
import com.pridarix.model.FollowerInfo;
import com.pridarix.model.Guest;
import com.pridarix.ui.conference.ConferenceMemberSelectActivity;
import com.pridarix.ui.conference.room.ConfResultEditRemarkActivity;
import com.pridarix.ui.conference.room.ConfRoomCreateActivity;
import com.pridarix.ui.conference.room.ConfRoomSummaryEditorActivity;
import com.pridarix.ui.conference.room.ConferenceAgendaEditorActivity;
import com.pridarix.ui.conference.room.ConferenceAgendaSpeakerChoiceActivity;
import com.pridarix.ui.conference.room.ConferenceCreateSpecialGuestActivity;
import com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity;
import com.pridarix.ui.conference.room.ConferenceSettingActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** Job 3: scheduling an event in the own room, with guests, agenda, settings, remark and summary. */
@RunWith(ServerTestRunner.class)
public class ScheduleEventTest {
    /**
     * owner is both the logged-in user and the host of every event here.
     */
    private Account owner;
    private Activity launcher;

    @Before
    public void setUp() {
        // The nanoTime remainder (0 to 999) varies the nickname, and so the room name roomOf
        // derives, between tests.
        owner = newAccount("主办" + System.nanoTime() % 1000);
        StubServer.shared().grant(owner, 0, 30);   // a trial: creating events is behind it
        // A bare activity used as the Context for the screens' start methods.
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        clearStarted();
    }

    /**
     * Builds the activity from the intent that started it, waiting for that intent first.
     */
    private <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, waitForStarted(type)).setup().get();
    }

    /** The alert shown last (null while the loading dialog is the latest). */
    private static AlertDialog dialog() {
        // The latest dialog may be a loading dialog rather than an alert; null then lets the waits
        // keep polling until the alert appears.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void anEventIsScheduledWithAGuestAndAnEmptySubjectIsRefused() {
        Account guest = newAccount("嘉宾");
        login(owner);
        ConfRoomCreateActivity.start(launcher, "周会", roomOf(owner));
        ConfRoomCreateActivity create = follow(ConfRoomCreateActivity.class);
        EditText subject = create.findViewById(R.id.et_subject);
        // The subject passed to start prefills the field; it is cleared so the empty-subject check
        // can be hit.
        assertEquals("周会", subject.getText().toString());
        subject.setText("");
        create.findViewById(R.id.bt_create).performClick();
        waitForToast("主题不可为空");

        // the guests: one picked by phone, checked against the accounts
        create.findViewById(R.id.rl_guest).performClick();
        // The guest screen was started for a result; its intent is taken from the shadow so the
        // result can be returned later.
        ShadowActivity.IntentForResult toGuests = shadowOf(create).getNextStartedActivityForResult();
        ConferenceCreateSpecialGuestActivity guests = Robolectric.buildActivity(ConferenceCreateSpecialGuestActivity.class,
                toGuests.intent).setup().get();
        ArrayList<Guest> picked = new ArrayList<>();
        picked.add(Guest.createByPhone("嘉宾", guest.mobile));
        // Stands in for the member picker's reply under request code 0x101; the extra keys are
        // full strings spelled as they stand and must match what the guest screen reads.
        shadowOf(guests).callOnActivityResult(0x101, Activity.RESULT_OK, new Intent()
                .putExtra("com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_RESUT_DATA", picked)
                .putExtra("com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_RESULT_NEED_CHECK", true));
        ListView list = guests.findViewById(R.id.listview);
        waitFor("the checked guest", () -> list.getAdapter().getCount() == 1);
        assertTrue(((Guest) list.getAdapter().getItem(0)).signup);
        // Going back sets the guest screen's result, which is then handed to the create screen by
        // hand.
        guests.onBackPressed();
        shadowOf(create).receiveResult(toGuests.intent, shadowOf(guests).getResultCode(), shadowOf(guests).getResultIntent());
        // The guest count label shows the one guest in parentheses.
        assertEquals("(1)", text(create, R.id.tv_guest_count));

        subject.setText("季度评审");
        ((CheckBox) create.findViewById(R.id.cb_notify)).performClick();
        create.findViewById(R.id.bt_create).performClick();
        // Creating ends by starting the owner's result page; its conf id extra finds the stored
        // event.
        Intent result = waitForStarted(ConferenceResultForOwnerActivity.class);
        Conferences.Conference c = conferences.get(result.getStringExtra(
                "com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity.EXTRA_CONF_ID"));
        assertNotNull(c);
        assertEquals("季度评审", c.subject);
        assertEquals(roomOf(owner), c.roomId);
        assertTrue(c.involves(guest));
        assertTrue(rooms.isPrivate(c.id));
        assertTrue(create.isFinishing());
    }

    @Test
    public void guestsArePickedFromTheRoomsFollowersAndAPullDownRefreshesThem() {
        Account early = newAccount("老关注者"), late = newAccount("新关注者");
        // early follows the room before the picker opens, so it is in the first load.
        rooms.addFollower(roomOf(owner), early.userId);
        login(owner);
        ConferenceCreateSpecialGuestActivity.start(launcher, new ArrayList<>(), 1);
        ConferenceCreateSpecialGuestActivity guests = follow(ConferenceCreateSpecialGuestActivity.class);
        // The action button opens the member picker for a result.
        guests.findViewById(R.id.action_btn).performClick();
        ShadowActivity.IntentForResult toSelect = shadowOf(guests).getNextStartedActivityForResult();
        ConferenceMemberSelectActivity select = Robolectric.buildActivity(ConferenceMemberSelectActivity.class,
                toSelect.intent).setup().get();
        ListView list = select.findViewById(R.id.add_member_listview);
        // The count includes one row besides the followers: one follower gives 2, and after the
        // refresh the followers sit at positions 1 and 2.
        waitFor("the followers", () -> list.getAdapter().getCount() == 2);

        // someone follows meanwhile; pulling the list down shows them first
        rooms.addFollower(roomOf(owner), late.userId);
        // Laid out so the refresh layout has a size for the touches to land in.
        layout(select);
        View pull = select.findViewById(R.id.data_refresh_layout);
        // Down at y 100, moved to y 600 over 50 ms, then released: a 500-pixel pull down that
        // starts a refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 100, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 500, 600, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 500, 600, 0));
        waitFor("the refresh", () -> list.getAdapter().getCount() == 3);
        // After the refresh the newest follower comes first.
        assertEquals("新关注者", ((FollowerInfo) list.getAdapter().getItem(1)).nickname);
        assertEquals("老关注者", ((FollowerInfo) list.getAdapter().getItem(2)).nickname);

        // Position 1 is the late follower, the only one picked.
        list.performItemClick(null, 1, 0);
        select.findViewById(R.id.add_member_confirm).performClick();
        shadowOf(guests).receiveResult(toSelect.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ListView picked = guests.findViewById(R.id.listview);
        // Just the one picked follower becomes a guest, identified by userId.
        assertEquals(1, picked.getAdapter().getCount());
        assertEquals(late.userId, ((Guest) picked.getAdapter().getItem(0)).userId);
    }

    @Test
    public void anAgendaItemWithASpeakerIsAddedAndTheSettingsAreSavedAndTheEventCancelled() throws Exception {
        Account speaker = newAccount("主讲人");
        // event() schedules an hour ahead; the invited speaker is what the speaker choice screen
        // lists.
        Conferences.Conference c = event(owner, "技术分享");
        conferences.invite(c, speaker.userId, null, null, false);
        login(owner);

        // A new agenda item for the event, starting from an empty list of items.
        ConferenceAgendaEditorActivity.launchNew(launcher, c.id, owner.userId, new ArrayList<>());
        ConferenceAgendaEditorActivity agenda = follow(ConferenceAgendaEditorActivity.class);
        layout(agenda);
        ((EditText) agenda.findViewById(R.id.etAgendaTitle)).setText("架构演进");
        // This row opens the speaker choice screen for a result.
        agenda.findViewById(R.id.layout3).performClick();
        ShadowActivity.IntentForResult toSpeakers = shadowOf(agenda).getNextStartedActivityForResult();
        ConferenceAgendaSpeakerChoiceActivity speakers = Robolectric.buildActivity(ConferenceAgendaSpeakerChoiceActivity.class,
                toSpeakers.intent).setup().get();
        ListView guestList = speakers.findViewById(R.id.list_record);
        // One row: the one invited member.
        waitFor("the guests", () -> guestList.getAdapter().getCount() == 1);
        // Picking a row finishes the choice screen at once with the chosen speaker as its result.
        guestList.performItemClick(null, 0, 0);
        assertTrue(speakers.isFinishing());
        shadowOf(agenda).receiveResult(toSpeakers.intent, shadowOf(speakers).getResultCode(), shadowOf(speakers).getResultIntent());
        assertEquals("主讲人", ((TextView) agenda.findViewById(R.id.tvName)).getText().toString());
        agenda.findViewById(R.id.save_btn).performClick();
        waitFor("the agenda", agenda::isFinishing);
        // The stub returns the stored agenda as JSON array text.
        org.json.JSONArray items = new org.json.JSONArray(rooms.agendaOf(c.id));
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals("架构演进", item.getString("title"));
        assertEquals(speaker.userId, item.getString("userId"));

        ConferenceSettingActivity.start(launcher, new ConferenceSettingActivity.SettingParams(c.subject, c.id, c.state,
                false, false, false));
        ConferenceSettingActivity settings = follow(ConferenceSettingActivity.class);
        ((EditText) settings.findViewById(R.id.conf_setting_subject)).setText("技术分享（第二期）");
        // Toggling privacy and auto record; after saving the event is private and its status has
        // the value-1 bit set.
        settings.findViewById(R.id.conf_setting_private).performClick();
        settings.findViewById(R.id.conf_setting_auto_record).performClick();
        settings.findViewById(R.id.conf_setting_save).performClick();
        // Saving is asynchronous and ends with an alert; the stub's values are checked before that
        // alert is dismissed.
        waitFor("the saved dialog", () -> dialog() != null && dialog().isShowing());
        assertEquals("技术分享（第二期）", c.subject);
        assertTrue(rooms.isPrivate(c.id));
        assertEquals(1, c.status & 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the settings to close", settings::isFinishing);

        // A second settings screen, opened with different flags, for the refusal and the
        // cancellation.
        ConferenceSettingActivity.start(launcher, new ConferenceSettingActivity.SettingParams(c.subject, c.id, c.state,
                true, true, false));
        ConferenceSettingActivity again = follow(ConferenceSettingActivity.class);
        ((EditText) again.findViewById(R.id.conf_setting_subject)).setText("");
        again.findViewById(R.id.conf_setting_save).performClick();
        // An empty subject is refused with a toast and nothing is saved.
        waitForToast("主题不可为空");
        again.findViewById(R.id.conf_setting_end).performClick();
        // Ending asks for confirmation; for this event, scheduled an hour ahead, confirming leaves
        // it CANCELLED.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the cancellation", again::isFinishing);
        assertEquals(Conferences.CANCELLED, c.state);
    }

    @Test
    public void anItemAddedWithContinueIsKeptWhenTheNextOneIsSaved() throws Exception {
        Conferences.Conference c = event(owner, "周例会");
        login(owner);
        ConferenceAgendaEditorActivity.launchNew(launcher, c.id, owner.userId, new ArrayList<>());
        ConferenceAgendaEditorActivity agenda = follow(ConferenceAgendaEditorActivity.class);
        layout(agenda);
        EditText title = agenda.findViewById(R.id.etAgendaTitle);
        title.setText("进度回顾");
        // The continue button stores the current item and clears the form for the next one.
        agenda.findViewById(R.id.action_btn).performClick();
        waitFor("the cleared form", () -> title.getText().length() == 0);
        title.setText("下周计划");
        // Saving stores the form's item after the kept one, in the order they were entered.
        agenda.findViewById(R.id.save_btn).performClick();
        waitFor("the agenda", agenda::isFinishing);
        org.json.JSONArray items = new org.json.JSONArray(rooms.agendaOf(c.id));
        assertEquals(2, items.length());
        assertEquals("进度回顾", items.getJSONObject(0).getString("title"));
        assertEquals("下周计划", items.getJSONObject(1).getString("title"));
    }

    @Test
    public void theRemarkIsSavedAndTheSummaryOnlyOnceTheEventHasTakenPlace() {
        Conferences.Conference coming = event(owner, "读书会");
        Conferences.Conference past = pastEvent(owner, "上期读书会");
        login(owner);

        // The remark editor starts with no existing text.
        ConfResultEditRemarkActivity.start(launcher, coming.id, "");
        ConfResultEditRemarkActivity remark = follow(ConfResultEditRemarkActivity.class);
        ((EditText) remark.findViewById(R.id.et_conference_intro)).setText("请提前阅读第三章");
        remark.findViewById(R.id.bt_save).performClick();
        waitFor("the remark", remark::isFinishing);
        // The remark is stored as the event's notice.
        assertEquals("请提前阅读第三章", coming.notice);

        ConfRoomSummaryEditorActivity.start(launcher, coming.id, "");
        ConfRoomSummaryEditorActivity early = follow(ConfRoomSummaryEditorActivity.class);
        ((EditText) early.findViewById(R.id.modify_summary)).setText("结论");
        early.findViewById(R.id.id_done_btn).performClick();
        // The upcoming event hasn't taken place, so the summary is refused and stays unchanged.
        waitForToast("活动尚未开始，不能填写纪要");
        assertEquals("", coming.summary);

        // The same editor on an event that has taken place accepts the summary.
        ConfRoomSummaryEditorActivity.start(launcher, past.id, "");
        ConfRoomSummaryEditorActivity summary = follow(ConfRoomSummaryEditorActivity.class);
        ((EditText) summary.findViewById(R.id.modify_summary)).setText("讨论了第三章，下期读第四章");
        summary.findViewById(R.id.id_done_btn).performClick();
        waitFor("the summary", summary::isFinishing);
        assertEquals("讨论了第三章，下期读第四章", past.summary);
    }
}
