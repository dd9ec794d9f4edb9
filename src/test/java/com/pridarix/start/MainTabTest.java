/*
 * Logs the demo user in through the UI and then inspects MainTabActivity. It checks the started
 * VoIP service intent and its SIP account, the grouped list on the first tab, the tab badges, and
 * the pages behind the second and third tabs. Before login, an instant conference is opened on
 * StubServer in the user's room so that room shows as running, and it is ended once that is
 * checked. Most values on screen are compared with the UserInfo that SessionManager holds after
 * login, so they follow whatever the server returned.
 */
package com.pridarix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenlanix.voip.model.SipAccount;
import com.fenlanix.voip.service.VOIPService;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.model.ChatMessage;
import com.pridarix.model.MeetingRoom;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.MainTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Conferences;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** Job 6: MainTab shows the three tabs with the user's data from the server, and starts the VoIP service. */
@RunWith(ServerTestRunner.class)
public class MainTabTest {
    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void threeTabsShowServerData() {
        // an instant meeting open in the demo's own room
        Conferences conferences = Conferences.of(StubServer.shared());
        // The owner is looked up by the demo phone in the server state. The other two arguments
        // are the title and the conference type.
        Conferences.Conference instant = conferences.create(
                StubServer.shared().state().byMobile(StubServer.DEMO_PHONE), "临时碰头", "conference");
        screens.launchAndAgree();
        LoginActivity login = screens.follow(LoginActivity.class);
        screens.type(login, R.id.et_username, StubServer.DEMO_PHONE);
        screens.type(login, R.id.et_password, StubServer.DEMO_PASSWORD);
        screens.click(login, R.id.btn_login);
        MainTabActivity main = screens.follow(MainTabActivity.class);
        UserInfo user = SessionManager.getInstance().getUser();

        // the VoIP service runs with the user's SIP account
        Intent voip = shadowOf(screens.app).getNextStartedService();
        assertNotNull("VoIP service not started", voip);
        assertEquals(VOIPService.class.getName(), voip.getComponent().getClassName());
        // The SIP account travels as a Serializable extra, and its username must equal the user's
        // SIP account.
        SipAccount account = (SipAccount) voip.getSerializableExtra(VOIPService.KEY_SIP_ACCOUNT);
        assertEquals(user.getSipAccount(), account.getUsername());

        // first tab: the assistant's message, and the rooms the user owns and follows
        ExpandableListView list = main.findViewById(R.id.conference_list);
        ExpandableListAdapter rooms = list.getExpandableListAdapter();
        // The list fills asynchronously. Group 0 holds the assistant's messages and group 2 the
        // rooms, so the test waits for two rooms and one message.
        screens.waitFor("the room list", () -> rooms.getChildrenCount(2) == 2 && rooms.getChildrenCount(0) == 1);
        assertEquals(user.getRoomName(), ((MeetingRoom) rooms.getChild(2, 0)).getName());
        // The second room is the followed one, checked by its fixed name.
        assertEquals("演示企业发布厅", ((MeetingRoom) rooms.getChild(2, 1)).getName());
        assertTrue(((MeetingRoom) rooms.getChild(2, 0)).isRunning());   // not 预约: it was never scheduled
        assertFalse(((MeetingRoom) rooms.getChild(2, 0)).isScheduling());
        // Ends the instant conference on the shared server once its running state has been read.
        conferences.end(instant);
        assertEquals("这是您的第一条消息", ((ChatMessage) rooms.getChild(0, 0)).content);

        // no tab carries a badge on a fresh account
        for (int tab : new int[]{R.id.tab_first, R.id.tab_second, R.id.tab_third}) {
            // Each tab layout has its own badge view, so the lookup goes through that tab's view
            // first.
            assertEquals(View.GONE, main.findViewById(tab).findViewById(R.id.control_tabbar_item_new_view).getVisibility());
        }

        // second tab: the user's own room
        screens.click(main, R.id.tab_second);
        // Both tv_name and tv_number show the room name, and the wait covers the page loading.
        screens.waitFor("the room page", () -> user.getRoomName().equals(text(main, R.id.tv_name)));
        assertEquals(user.getRoomName(), text(main, R.id.tv_number));

        // third tab: the profile and the plan
        screens.click(main, R.id.tab_third);
        assertEquals("演示用户", text(main, R.id.title_textview));
        // The subtitle is compared with a fixed masked form of the phone.
        assertEquals("1380****000", text(main, R.id.subtitle_textview));
        // The maximum participant count appears only after the account data has loaded.
        screens.waitFor("the account", () -> "10人".equals(text(main, R.id.tv_max_count)));
        // The subtitle is built as "used / capacity" from the account's text getters, for example
        // "1G / 5G".
        TextView storage = main.findViewById(R.id.storage_progress).findViewById(R.id.subtitle);
        assertEquals(String.format("%s / %s", user.getAccount().getStorageUsedText(),
                user.getAccount().getStorageCapacityText()), storage.getText().toString());
    }

    /**
     * Reads a view's text as a String. It throws ClassCastException if the id is not a TextView.
     */
    private static String text(MainTabActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
