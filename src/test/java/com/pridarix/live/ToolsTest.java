/*
 * Tests the room's tools tab against the test server with one or two other participants. Each test
 * calls enter with the account for this phone and the account for the other phone, taps tools by
 * their labels, and waits until the server's "conference" and "members" documents change. The
 * checks read bit flags: conference status 1 while recording, 2 while locked, 4 while all are
 * muted, 32 while music plays; bit 1 of a member's first device means muted; bit 8 of a member's
 * status means a raised hand. The other tests cover the floor queue reached from the chat, WeChat
 * sharing, and photos picked from an album.
 */
package com.pridarix.live;

import static com.pridarix.ServerTestSupport.clearStarted;
import static com.pridarix.ServerTestSupport.newAccount;
import static com.pridarix.live.LiveTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenlanix.voip.ShadowNativeSipClient;
import com.fenlanix.voip.ShadowSipservice;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.pridarix.R;
import com.pridarix.ServerTestSupport;
import com.pridarix.adapter.SharingFileAdapter;
import com.pridarix.files.CloudDiskTest;
import com.pridarix.ui.conference.QueueForFloorsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;
import stubserver.ServerTestRunner;

/**
 * Job 4: the tools' tab (ToolGridFragment): mute all, lock, record, background music (MemberListPopup); a
 * raised hand and the host's floor queue (QueueForFloorsActivity: grant or reject); sharing the live link to
 * WeChat. The other participants are other phones (their own HTTP sessions and websockets).
 */
@RunWith(ServerTestRunner.class)
@Config(shadows = {ShadowSipservice.class, ShadowNativeSipClient.class, RealSleepSystemClock.class})
public class ToolsTest extends LiveRoomTest {

    @Before
    public void setUp() {
        // Runs before each test. Who sits on this phone varies by test, so entering the room is
        // left to enter.
        invite("嘉宾乙", "工具演示");
    }

    /** The user enters the room on this phone; the other one joins from another phone. */
    private void enter(Account me, Account them) throws Exception {
        // The steps run in order: log in, start VoIP, open the room and wait until it is in the
        // call. The other phone joins only after that, so its join reaches a room that is already
        // running.
        login(me);
        voip = startVoip();
        room = openRoom(conf, me);
        activity = room.get();
        waitInCall(conf, me);
        other = new OtherParticipant(them).login().join(conf);
    }

    private void openTab(int tab) {
        // Switches the room's pager to the given tab and idles 100 ms so the tab's views exist
        // before a tool is tapped.
        ViewPager pager = activity.findViewById(R.id.view_content_pager);
        pager.setCurrentItem(tab);
        idleFor(100);
    }

    /** The tool of the grid titled so, or null. */
    private int status() throws Exception {
        // The conference's status bit field, read fresh from the server on every call.
        return new JSONObject(live.document(conf.id, "conference")).getInt("status");
    }

    // Finds the member by userId in the server's members array, or returns null when there is
    // none.
    private JSONObject member(String userId) throws Exception {
        JSONArray members = new JSONArray(live.document(conf.id, "members"));
        for (int i = 0; i < members.length(); i++) {
            if (userId.equals(members.getJSONObject(i).optString("userId"))) return members.getJSONObject(i);
        }
        return null;
    }

    private int deviceStatus(String userId) throws Exception {
        JSONObject m = member(userId);
        return m == null || m.getJSONArray("device").length() == 0 ? -1 : m.getJSONArray("device").getJSONObject(0).getInt("status");
    }

    private boolean handRaised(String userId) throws Exception {
        // Bit 8 of the member's status is the raised hand. For example, a status of 9 means a hand
        // is raised and 1 means it is not.
        return (member(userId).getInt("status") & 8) == 8;
    }

    /** A view of the popups (windows over the activity) with this id, visible, or null. */
    @Test
    public void theHostMutesAllLocksAndRecords() throws Exception {
        enter(host, guest);
        waitFor("the guest in the room", () -> deviceStatus(guest.userId) == 0);
        openTab(2);

        tap("全部静音");
        // Muting all sets conference bit 4 and the guest's device bit 1. The next line checks that
        // the host's own device stays unmuted.
        waitFor("all muted", () -> (status() & 4) == 4 && (deviceStatus(guest.userId) & 1) == 1);
        assertEquals(0, deviceStatus(host.userId) & 1);
        // Once all are muted, the same tool shows "取消静音", which undoes it.
        tap("取消静音");
        waitFor("all unmuted", () -> (status() & 4) == 0 && (deviceStatus(guest.userId) & 1) == 0);

        // Locking sets conference bit 2, and the room's own conference info must report it as
        // locked too.
        tap("反锁");
        waitFor("the room locked", () -> (status() & 2) == 2);
        waitFor("the lock in the room", () -> activity.getRecordInfo().getConferenceInfo().isLocked());
        tap("打开房门");
        waitFor("the room open", () -> (status() & 2) == 0);

        tap("录制回放");
        waitFor("the recording", () -> (status() & 1) == 1);
        // The other phone hears of it through the conference document's patch.
        waitFor("the guest's patch", () -> other.frames.stream().anyMatch(f -> "notify".equals(f.optString("action"))
                && f.optString("channel").equals("/conferences/" + conf.id) && f.optString("data").contains("/status")));
        tap("停止录制");
        waitFor("the recording stopped", () -> (status() & 1) == 0);
    }

    @Test
    public void aGuestCannotUseTheHostsTools() throws Exception {
        enter(guest, host);
        openTab(2);
        // A guest can tap the host's tool, but gets the toast and the server's mute bit stays at
        // 0.
        tap("全部静音");
        waitFor("the refusal", () -> "只有主持人可以这样做".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, status() & 4);
    }

    @Test
    public void theHostPlaysAndStopsBackgroundMusic() throws Exception {
        enter(host, guest);
        openTab(2);
        tap("暖场音乐");
        waitFor("the music list", () -> inPopup(R.id.list_member) != null
                && ((ListView) inPopup(R.id.list_member)).getAdapter().getCount() == 3);
        ListView list = (ListView) inPopup(R.id.list_member);
        layOut(list);
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        waitFor("the music on", () -> (status() & 32) == 32
                && "轻松时刻".equals(new JSONObject(live.document(conf.id, "conference")).getJSONObject("bgm").getString("name")));
        waitFor("the music in the room", () -> activity.getRecordInfo().isRecordingActive());

        // In this popup, button_video stops the music, and bit 32 clears.
        inPopup(R.id.button_video).performClick();
        waitFor("the music off", () -> (status() & 32) == 0);
    }

    @Test
    public void theHostGrantsOneRaisedHandAndRejectsAnother() throws Exception {
        Account third = newAccount("嘉宾丙");
        // A third account is invited so two hands can be raised and the host can answer them
        // differently.
        conferences.invite(conf, third.userId, null, null, false);
        enter(host, guest);
        OtherParticipant another = new OtherParticipant(third).login().join(conf);
        openTab(2);
        // Everyone is muted first, and both waits confirm that bit 1 is set on each guest before
        // they ask for the floor.
        tap("全部静音");
        waitFor("both muted", () -> (deviceStatus(guest.userId) & 1) == 1 && (deviceStatus(third.userId) & 1) == 1);

        // The other phones raise their hands straight through the HTTP API with a POST to their
        // own "/floor" path.
        other.call("POST", "/confcontrol/conferences/" + conf.id + "/users/" + guest.userId + "/floor", null);
        another.call("POST", "/confcontrol/conferences/" + conf.id + "/users/" + third.userId + "/floor", null);
        waitFor("the hands in the room", () -> activity.getRecordInfo().findParticipant(guest.userId).isHandRaised()
                && activity.getRecordInfo().findParticipant(third.userId).isHandRaised());

        // The request shows in the chat; tapping it opens the queue.
        openTab(0);
        RecyclerView chat = activity.findViewById(R.id.rv_chatting_list);
        // A chat row that contains a notice_time view is taken as the floor request. The list is
        // laid out on every poll so its rows exist.
        waitFor("the request in the chat", () -> {
            layOut(chat);
            for (int i = 0; i < chat.getChildCount(); i++) {
                if (chat.getChildAt(i).findViewById(R.id.notice_time) != null) return true;
            }
            return false;
        });
        // Clears earlier starts so waitForStarted picks up the queue activity started by this
        // click.
        clearStarted();
        for (int i = 0; i < chat.getChildCount(); i++) {
            if (chat.getChildAt(i).findViewById(R.id.notice_time) != null) {
                chat.getChildAt(i).performClick();
                break;
            }
        }
        Intent queueIntent = waitForStarted(QueueForFloorsActivity.class);
        QueueForFloorsActivity queue = Robolectric.buildActivity(QueueForFloorsActivity.class, queueIntent).setup().get();
        ListView rows = queue.findViewById(R.id.lv_queue);
        layOut(rows);
        // One queue row per raised hand. rowFor finds each row by its displayed name, so the order
        // of the rows does not matter.
        assertEquals(2, rows.getChildCount());
        View guestRow = rowFor(rows, "嘉宾乙"), thirdRow = rowFor(rows, "嘉宾丙");
        Button grant = guestRow.findViewById(R.id.button_evaluate), reject = thirdRow.findViewById(R.id.button_check);
        assertEquals("同意发言", grant.getText().toString());
        assertEquals("拒绝", reject.getText().toString());
        grant.performClick();
        // Granting lowers the guest's hand and unmutes their device.
        waitFor("the floor granted", () -> !handRaised(guest.userId) && (deviceStatus(guest.userId) & 1) == 0);
        reject.performClick();
        // Rejecting lowers the hand too, but the next line checks that the device stays muted.
        waitFor("the floor refused", () -> !handRaised(third.userId));
        assertEquals(1, deviceStatus(third.userId) & 1);
        // The queue empties as the room hears of the answers.
        waitFor("the queue emptied", () -> {
            // The queue list is laid out again on each poll until its adapter is empty.
            layOut(rows);
            return rows.getAdapter().getCount() == 0;
        });
        // Both answers reach the chat of the other phones.
        waitFor("the answers pushed", () -> other.frames.stream().filter(f -> "pushmsg".equals(f.optString("action"))
                && f.optString("data").contains("applyfloor")).count() >= 4);
        // The third participant leaves explicitly at the end.
        another.leave();
    }

    @Test
    public void aMemberRaisesAHand() throws Exception {
        enter(guest, host);
        View hand = activity.findViewById(R.id.layout_handsup);
        // The button shows to a member the host has muted.
        assertEquals(View.GONE, hand.getVisibility());
        // The host, on the other phone, mutes all through the HTTP API.
        other.call("POST", "/confcontrol/conferences/" + conf.id + "/MuteAll", null);
        waitFor("the hand button", () -> hand.getVisibility() == View.VISIBLE);
        hand.performClick();
        waitFor("the hand up", () -> handRaised(guest.userId));
        // the toast comes with the server's reply
        waitFor("the toast", () -> "正在申请发言，请等待主持人确认".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the host's push", () -> other.frames.stream().anyMatch(f -> "pushmsg".equals(f.optString("action"))
                && f.optString("data").contains("applyfloor")));
        // The host grants it from the other phone; the room hears of it.
        other.call("POST", "/confcontrol/conferences/" + conf.id + "/users/" + guest.userId + "/floor/grant", null);
        waitFor("the hand down in the room", () -> !activity.getRecordInfo().getSelfMember().isHandRaised());
    }

    @Test
    public void theLiveLinkIsSharedToWechat() throws Exception {
        enter(host, guest);
        // Tab 1 holds the "微信通知" cell, which may appear only after the tab fills in, so it is
        // waited for.
        openTab(1);
        waitFor("the WeChat cell", () -> cell("微信通知") != null);
        cell("微信通知").performClick();
        // The toast appears as part of the click itself, so it is checked without a wait.
        assertEquals("正在启动微信...", ShadowToast.getTextOfLatestToast());
        // The server's request log shows that the room asked for this conference's share info.
        waitFor("the share info asked", () -> server.state().log().stream()
                .anyMatch(l -> l.contains("/conferences/" + conf.id + "/getsocialshareinfo")));
        // its image loads and the page goes to WeChat's SDK
        waitFor("the request to WeChat", ServerTestSupport::sentToWeChat);
    }

    @Test
    public void photosAddedInTheRoomShowUnderPhotos() throws Exception {
        enter(host, guest);
        openTab(2);
        tap("照片(0)");
        waitFor("the photos' popup", () -> inPopup(R.id.btnManage) != null);
        // With no photos yet, the popup shows its loading/empty layout.
        assertTrue(photosPopup().findViewById(R.id.loading_layout).isShown());   // 暂无文件

        // 添加图片 opens the album; the two photos picked there go up and into the room
        CloudDiskTest.PhotoAlbum.photos = new String[]{photo("whiteboard.png"), photo("notes.png")};
        Robolectric.setupContentProvider(CloudDiskTest.PhotoAlbum.class, "media");
        inPopup(R.id.btnManage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
        GridView album = selector.findViewById(R.id.grid);
        // The album grid has three items: the camera tile at position 0 and the two photos.
        waitFor("the album", () -> album.getAdapter().getCount() == 3);   // the camera tile and the photos
        layOut(album);
        // Positions 1 and 2 are the photos; position 0, the camera tile, is skipped.
        for (int i = 1; i <= 2; i++) album.performItemClick(album.getChildAt(i), i, album.getAdapter().getItemId(i));
        selector.findViewById(R.id.commit).performClick();
        // The selector was built by hand, so its result code and intent are passed back to the
        // room by hand.
        shadowOf(activity).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        waitFor("two photos under 照片", () -> photoNames().size() == 2);
        // photoNames sorts the names, so the order the room loads them in does not affect this
        // check.
        assertEquals(Arrays.asList("notes.png", "whiteboard.png"), photoNames());
        RecyclerView grid = photosPopup().findViewById(R.id.grid);
        for (int i = 0; i < 2; i++) {   // each tile loads its photo in place of the grey placeholder
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.iv_file_thumb);
            // A tile counts as loaded once its drawable exists and was not created from the
            // img_loading placeholder.
            waitFor("photo " + (i + 1), () -> thumb.getDrawable() != null
                    && shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.img_loading);
        }
        assertFalse(photosPopup().findViewById(R.id.loading_layout).isShown());
        // The tool's label now reads "照片(2)", matching the two photos.
        assertNotNull(tool("照片(2)"));
    }

    /** The root of the 照片 popup. */
    private View photosPopup() {
        // The popup's root view is reached through its btnManage button, which belongs to that
        // popup.
        return inPopup(R.id.btnManage).getRootView();
    }

    /** The names of the photos the 照片 popup's grid shows, sorted (its last tile adds more). */
    private List<String> photoNames() {
        RecyclerView grid = photosPopup().findViewById(R.id.grid);
        layOut(grid);
        List<String> names = new ArrayList<>();
        // Stops one short of the child count because the last tile is the add button, not a photo.
        // Each child is mapped to its adapter position to read the file name.
        for (int i = 0; i < grid.getChildCount() - 1; i++) {
            names.add(((SharingFileAdapter) grid.getAdapter()).getItem(grid.getChildAdapterPosition(grid.getChildAt(i))).getFileName());
        }
        Collections.sort(names);
        return names;
    }

    /** A photo of the phone's album. */
    private static String photo(String name) throws Exception {
        // Writes a 40×30 PNG under DCIM in external storage, creating the folder when needed, and
        // returns its path for the album.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), CloudDiskTest.png(40, 30));
        return file.getPath();
    }

    private static View rowFor(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_text);
            if (title != null && name.equals(title.getText().toString())) return list.getChildAt(i);
        }
        // Throws instead of returning null, so a missing row fails the test with the name that was
        // looked for.
        throw new AssertionError("no queue row for " + name);
    }
}
