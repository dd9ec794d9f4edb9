/*
 * Checks the grouped conference-tab adapter row by row. Its three ListHolders are handed over as
 * groups 0, 1 and 2: assistant chats, read conferences and meeting rooms. Each test fills one
 * holder with replaceAll, then builds child views without a convertView and checks the status text
 * and colours, the unread badge, and the running or scheduled icons.
 */
package com.pridarix.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.model.ChatMessage;
import com.pridarix.model.ListHolder;
import com.pridarix.model.MeetingRoom;
import com.pridarix.model.cache.ConferenceInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The conference tab's list: assistant messages, read conferences and rooms, each group with its own row. */
@RunWith(RobolectricTestRunner.class)
public class RoomListAdapterTest {
    private Activity activity;
    private FrameLayout parent;
    /**
     * The order in the array below fixes the group index: chats 0, conferences 1, rooms 2.
     */
    private final ListHolder<ChatMessage> chats = new ListHolder<>("会享助手");
    private final ListHolder<ConferenceInfo> conferences = new ListHolder<>("已读");
    private final ListHolder<MeetingRoom> rooms = new ListHolder<>("会议室");
    private RoomListAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        adapter = new RoomListAdapter(activity, new ListHolder[]{chats, conferences, rooms});
    }

    /**
     * The conference fields are nested under "data"; schedtime is in seconds.
     */
    private static ConferenceInfo conference(int state, long scheduleSeconds) throws Exception {
        JSONObject data = new JSONObject().put("subject", "周会").put("state", state).put("schedtime", scheduleSeconds);
        return new ConferenceInfo(new JSONObject().put("data", data));
    }

    private View row(int group, int child) {
        // isLastChild is false and convertView is null, so every call inflates a fresh child row.
        return adapter.getChildView(group, child, false, null, parent);
    }

    @Test
    public void conferenceRowNamesItsStateInItsColour() throws Exception {
        // Now in seconds plus 86400 gives a start time one day ahead.
        long tomorrow = System.currentTimeMillis() / 1000 + 24 * 3600;
        // States 2, 4 and 1 land at child positions 0, 1 and 2; the two conferences with schedtime
        // 0 have a status that does not depend on time.
        conferences.replaceAll(new ArrayList<>(Arrays.asList(conference(2, 0), conference(4, 0), conference(1, tomorrow))));

        TextView running = row(1, 0).findViewById(R.id.tv_status);
        assertEquals("正在进行", running.getText().toString());
        // A running conference is shown in red, rgb(255, 68, 68).
        assertEquals(Color.rgb(255, 68, 68), running.getCurrentTextColor());

        TextView cancelled = row(1, 1).findViewById(R.id.tv_status);
        assertEquals("已取消", cancelled.getText().toString());
        // A cancelled conference is shown in grey, rgb(150, 150, 150).
        assertEquals(Color.rgb(150, 150, 150), cancelled.getCurrentTextColor());

        View upcoming = row(1, 2);
        // State 1 with a start tomorrow gives an upcoming label that names the day.
        assertEquals("[预告] 明天", ((TextView) upcoming.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("周会", ((TextView) upcoming.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void unreadCountShowsOnlyWhenThereIsOne() {
        // The last constructor argument is the unread count: 3 for the first message and 0 for the
        // second.
        chats.replaceAll(new ArrayList<>(Arrays.asList(
                new ChatMessage("会享助手", "会议已开始", System.currentTimeMillis() / 1000, 3),
                new ChatMessage("会享助手", "已读消息", System.currentTimeMillis() / 1000, 0))));

        TextView count = row(0, 0).findViewById(R.id.tv_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("3", count.getText().toString());
        // A zero count hides the badge entirely.
        assertEquals(View.GONE, row(0, 1).findViewById(R.id.tv_count).getVisibility());
    }

    @Test
    public void roomRowMarksRunningAndScheduledRooms() throws Exception {
        // The first room has only "running" and the second has only "scheduling", so each icon is
        // checked alone.
        rooms.replaceAll(new ArrayList<>(Arrays.asList(
                new MeetingRoom(new JSONObject().put("name", "一号厅").put("ownername", "张三").put("running", true)),
                new MeetingRoom(new JSONObject().put("name", "二号厅").put("scheduling", true)))));

        View first = row(2, 0);
        assertEquals("一号厅", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("张三", ((TextView) first.findViewById(R.id.tv_owner)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ic_running).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ic_subscribe).getVisibility());

        View second = row(2, 1);
        assertEquals(View.GONE, second.findViewById(R.id.ic_running).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.ic_subscribe).getVisibility());
    }
}
