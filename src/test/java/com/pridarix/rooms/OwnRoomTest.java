/*
 * Drives the room owner's screens against the stub server through Robolectric. Each test logs in,
 * calls a screen's static start method from a bare launcher activity, and rebuilds the started
 * activity from its Intent with follow. It then acts on the activity's views and checks the
 * server's copy of the room through rooms. setUp gives every test a fresh owner and launcher and
 * calls clearStarted before any screen is started. The tests cover the editor's save rule, the
 * cover pick-crop-upload chain, follower removal and blacklisting, and the schedule, history and
 * playback lists.
 */
package com.pridarix.rooms;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.rooms.RoomTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.pridarix.R;
import com.pridarix.model.ContactEntity;
import com.pridarix.model.FollowerInfo;
import com.pridarix.model.OpusEntity;
import com.pridarix.model.WeekdaySummary;
import com.pridarix.ui.ConferenceRoomCoverChangeActivity;
import com.pridarix.ui.conference.room.BlackListActivity;
import com.pridarix.ui.conference.room.ConfRoomPlaybackActivity;
import com.pridarix.ui.conference.room.ConferenceHistoryListActivity;
import com.pridarix.ui.conference.room.ConferencePlaybackListActivity;
import com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity;
import com.pridarix.ui.conference.room.ConferenceRoomEditorActivity;
import com.pridarix.ui.conference.room.ConferenceScheduleListActivity;
import com.pridarix.ui.conference.room.FollowerActivity;
import com.pridarix.ui.conference.room.MeetingRoomForEnterpriseActivity;
import com.multi.imageselector.MultiImageSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** Job 2: the user's own room: editing it, its cover, its followers and blacklist, its schedule, history and playbacks. */
@RunWith(ServerTestRunner.class)
public class OwnRoomTest {
    /**
     * Made fresh for each test, so followers and events from other tests don't mix in; its room is
     * always reached through roomOf(owner).
     */
    private Account owner;
    /**
     * A plain, fully set-up Activity used only as the Context passed to each screen's static start
     * method.
     */
    private Activity launcher;

    @Before
    public void setUp() {
        // The nanoTime remainder adds a numeric suffix below 1000 to the nickname, e.g. 主人417, so
        // owners from separate tests get different names.
        owner = newAccount("主人" + System.nanoTime() % 1000);
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        clearStarted();
    }

    /**
     * Turns a screen start into a live activity: waitForStarted yields the Intent the start call
     * produced for type, and building from that Intent hands the activity the same extras before
     * setup drives it to resumed.
     */
    private <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, waitForStarted(type)).setup().get();
    }

    @Test
    public void theOwnerRenamesTheRoomAndAnEmptySubjectIsRefused() {
        login(owner);
        // Opens the editor on the owner's own room; the save at the end is checked against that
        // room.
        ConferenceRoomEditorActivity.start(launcher, roomOf(owner), roomOf(owner), "");
        ConferenceRoomEditorActivity editor = follow(ConferenceRoomEditorActivity.class);
        EditText name = editor.findViewById(R.id.name_input);
        EditText topic = editor.findViewById(R.id.topic_input);
        name.setText("产品发布厅");
        // Only the name is filled, so this save is refused: the toast says the subject may not be
        // empty and the editor stays open.
        editor.findViewById(R.id.action_save).performClick();
        waitForToast("主题不可为空");

        topic.setText("每周五的产品发布");
        editor.findViewById(R.id.action_save).performClick();
        // With both fields set the save goes through, and the editor finishing is the signal the
        // test waits for.
        waitFor("the save", editor::isFinishing);
        // roomInfo holds name, topic and logo path in that order; the logo stays empty because no
        // cover was chosen in this test.
        assertArrayEquals(new String[]{"产品发布厅", "每周五的产品发布", ""}, rooms.roomInfo(roomOf(owner)));
    }

    @Test
    public void theCoverIsPickedCroppedAndUploaded() throws Exception {
        // The cover test runs as the demo account with its fixed password, on that account's room.
        Account demo = demo();
        login(demo, StubServer.DEMO_PASSWORD);
        String room = roomOf(demo);
        MeetingRoomForEnterpriseActivity.startWithRoomId(launcher, room);
        MeetingRoomForEnterpriseActivity page = follow(MeetingRoomForEnterpriseActivity.class);
        // The toolbar title matching the room id marks the page as loaded before its menu is used.
        waitFor("the room", () -> room.equals(text(page, R.id.toolbar_title)));

        // more -> change the cover: the image picker
        page.findViewById(R.id.toolbar_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 273 is taken here to be the change-cover entry; its listener is called through
        // the shadow rather than by tapping a shown popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(273));
        // Each getNextStartedActivityForResult call takes the next pending start, so the picker
        // and later the crop screen are read in order.
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());

        // a photo is picked: the crop screen
        File photo = new File(app().getCacheDir(), "photo.png");
        // An 800 by 600 single-colour image, written as PNG (lossless, so quality 100 has no
        // effect), gives the cropper a real file to read.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 136, 229));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's answer is a list under select_result holding the one photo path; handing it
        // back makes the page open the crop screen.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo.getAbsolutePath()))));
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ConferenceRoomCoverChangeActivity.class.getName(), crop.intent.getComponent().getClassName());
        // visible() attaches the views and layout measures them, so the crop area has a size
        // before the confirm button is clicked.
        ConferenceRoomCoverChangeActivity cropper = Robolectric.buildActivity(ConferenceRoomCoverChangeActivity.class, crop.intent)
                .setup().visible().get();
        layout(cropper);
        cropper.findViewById(R.id.title_right_button).performClick();
        // Confirming writes the cropped image to the path in the crop Intent's out_put_key extra
        // and returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        File cover = new File(crop.intent.getStringExtra("out_put_key"));
        assertTrue("no cropped cover", cover.length() > 0);
        // These bytes are the expected upload, compared below with the copy stored on the server.
        byte[] uploaded = java.nio.file.Files.readAllBytes(cover.toPath());

        // back on the room page: uploaded, then set as the room's logo
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // Index 2 of roomInfo is the logo path; the wait ends only once the upload and the logo
        // update have both landed.
        waitFor("the new logo", () -> !rooms.roomInfo(room)[2].isEmpty());
        // fileAt returns the stored bytes for that path, which must match the cropped file byte
        // for byte.
        assertArrayEquals(uploaded, rooms.fileAt(rooms.roomInfo(room)[2]));
    }

    @Test
    public void followersAreRemovedOrBlacklistedAndTheBlacklistIsKept() {
        Account a = newAccount("关注者甲"), b = newAccount("关注者乙");
        rooms.addFollower(roomOf(owner), a.userId);
        rooms.addFollower(roomOf(owner), b.userId);
        login(owner);
        FollowerActivity.start(launcher, roomOf(owner));
        FollowerActivity followers = follow(FollowerActivity.class);
        ListView list = followers.findViewById(R.id.follower_list);
        // The list shows the newest follower first: 乙, added last, is at position 0 with the
        // source label APP关注.
        waitFor("the followers", () -> list.getAdapter().getCount() == 2);
        assertEquals("关注者乙", ((FollowerInfo) list.getAdapter().getItem(0)).nickname);
        assertEquals("APP关注", ((FollowerInfo) list.getAdapter().getItem(0)).srcName);

        // the newest (乙) is removed; 甲 is removed and blacklisted
        layout(followers);
        list.performItemClick(list.getChildAt(0), 0, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0x100 removes the follower only, leaving 甲 as the server's sole follower.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0x100));
        waitFor("the removal", () -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(a.userId), rooms.followerIds(roomOf(owner)));
        layout(followers);
        list.performItemClick(list.getChildAt(0), 0, 0);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0x101 removes 甲 and also blacklists them, so the follower list empties while
        // blacklistIds gains 甲.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0x101));
        waitFor("the blacklisting", () -> list.getAdapter().getCount() == 0);
        assertTrue(rooms.followerIds(roomOf(owner)).isEmpty());
        assertEquals(Arrays.asList(a.userId), rooms.blacklistIds(roomOf(owner)));

        // the blacklist shows 甲, who is let back
        followers.findViewById(R.id.follower_blacklist_button).performClick();
        BlackListActivity blacklist = follow(BlackListActivity.class);
        ListView black = blacklist.findViewById(R.id.lv_blacklist_members);
        waitFor("the blacklist", () -> black.getAdapter().getCount() == 1);
        assertEquals("关注者甲", ((ContactEntity) black.getAdapter().getItem(0)).nickname);
        layout(blacklist);
        black.performItemClick(black.getChildAt(0), 0, 0);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // The blacklist menu's first item lets the member back, after which both the list and the
        // server's blacklist are empty.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        waitFor("the removal", () -> black.getAdapter().getCount() == 0);
        assertTrue(rooms.blacklistIds(roomOf(owner)).isEmpty());
    }

    @Test
    public void theScheduleHistoryAndPlaybackListsShowTheRoomsEvents() {
        // Five events are made: three ahead (next, an instant one already open, later) and two
        // past, and only past gets a recording.
        Conferences.Conference next = event(owner, "下周发布会");
        Conferences.Conference instant = conferences.create(owner, "临时碰头", "conference");   // open now
        Conferences.Conference later = event(owner, "年会");
        // 40 days is 3,456,000 s, i.e. 3,456,000,000 ms, above Integer.MAX_VALUE 2,147,483,647,
        // yet later must still appear third in the schedule.
        later.schedTime += 40 * 86400;   // past what a millisecond gap in an int holds
        // The open time follows the moved schedule time, so later is dated 40 days further on too.
        later.openTime = later.schedTime;
        Conferences.Conference past = pastEvent(owner, "上周发布会");
        // A 60000 ms recording makes past the only event with a playback.
        rooms.addRecording(past.id, "a.mp3", 60000, past.schedTime, new byte[]{1, 2, 3});
        Conferences.Conference older = pastEvent(owner, "更早的发布会");
        login(owner);

        ConferenceScheduleListActivity.start(launcher, roomOf(owner));
        ConferenceScheduleListActivity schedule = follow(ConferenceScheduleListActivity.class);
        ListView coming = schedule.findViewById(R.id.listView);
        // The three upcoming events are listed instant first, then next, then later.
        waitFor("the schedule", () -> coming.getAdapter().getCount() == 3);
        WeekdaySummary first = (WeekdaySummary) coming.getAdapter().getItem(0);
        assertEquals(instant.id, first.confId);
        assertEquals("今天", first.dayLabel);   // dated by its open time
        assertEquals(next.id, ((WeekdaySummary) coming.getAdapter().getItem(1)).confId);
        assertEquals(later.id, ((WeekdaySummary) coming.getAdapter().getItem(2)).confId);
        // A null view is enough here because only position 1, i.e. next, decides what opens: the
        // owner's result screen carrying next's id.
        coming.performItemClick(null, 1, 1);
        assertEquals(next.id, waitForStarted(ConferenceResultForOwnerActivity.class)
                .getStringExtra("com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity.EXTRA_CONF_ID"));

        ConferenceHistoryListActivity.start(launcher, roomOf(owner));
        ConferenceHistoryListActivity history = follow(ConferenceHistoryListActivity.class);
        ListView over = history.findViewById(R.id.history_list_view);
        // History counts both past events, whether or not they have a recording.
        waitFor("the history", () -> over.getAdapter().getCount() == 2);

        ConferencePlaybackListActivity.start3(launcher, roomOf(owner));
        ConferencePlaybackListActivity playbacks = follow(ConferencePlaybackListActivity.class);
        ListView played = playbacks.findViewById(R.id.playback_list_view);
        // Only past has a recording, so the playback list holds one entry, titled with its
        // subject.
        waitFor("the playbacks", () -> played.getAdapter().getCount() == 1);
        OpusEntity entity = (OpusEntity) played.getAdapter().getItem(0);
        assertEquals("上周发布会", entity.subject);
        played.performItemClick(null, 0, 0);
        // Clicking that entry opens the playback player with past's conference id.
        Intent player = waitForStarted(ConfRoomPlaybackActivity.class);
        assertEquals(past.id, player.getStringExtra("com.pridarix.ui.conference.room.ConfRoomPlaybackActivity.EXTRA_CONFERENCE_ID"));
        // older is otherwise checked only through the history count of 2 above.
        assertNotNull(older.id);
    }
}
