/*
 * Checks link handling as the system would route it. follow asks the package manager which
 * activity takes a browsable view intent and requires exactly DeepLinkActivity. It then builds
 * that activity from the intent and advances the main looper 250 ms, so work posted within that
 * time runs. Each test then waits for the screen the link leads to and checks the extras it
 * received. Links outside the handled hosts and paths resolve to no activity at all.
 */
package com.pridarix.conferences;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.conferences.ConferenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.obvora.model.conference.SessionManager;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.ui.DeepLinkActivity;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.room.ConferenceResultForVisitorActivity;
import com.pridarix.ui.conference.room.MeetingRoomForCommonActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Account;
import stubserver.ServerTestRunner;

/** Job 7: links (pridarix:// and https, as the manifest routes them) open the conference, invitation or room. */
@RunWith(ServerTestRunner.class)
public class DeepLinkActivityTest {

    /**
     * With BROWSABLE added, only intent filters that declare that category match, as for a link
     * tapped in a browser.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The link as the system delivers it: to the activity the manifest's filters pick. */
    private DeepLinkActivity follow(String uri) {
        Intent intent = link(uri);
        List<ResolveInfo> handlers = app().getPackageManager().queryIntentActivities(intent, 0);
        // The uri is the failure message, so a failing link is named; anything but one handler
        // fails.
        assertEquals(uri, 1, handlers.size());
        assertEquals(DeepLinkActivity.class.getName(), handlers.get(0).activityInfo.name);
        intent.setClassName(app(), handlers.get(0).activityInfo.name);
        // Cleared right before each build, so a test that follows two links, like
        // aRoomLinkOpensTheRoom, waits on each link's own start.
        clearStarted();
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return activity;
    }

    @Test
    public void aConferenceLinkOpensTheLiveRoomAsTheUser() {
        Account a = newAccount("链接用户");
        login(a);
        DeepLinkActivity activity = follow("pridarix://conferences/0f8fad5b-d9cb-469f-a165-70867728950e");
        ConferenceArgument argument = argumentOf(waitForStarted(ConferenceMainTabActivity.class));
        // The conference id comes from the link's last path segment, and the user id and nickname
        // come from the logged-in account.
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", argument.getConferenceId());
        assertEquals(a.userId, argument.getUserId());
        assertEquals("链接用户", argument.getNickName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInvitationLinkOpensTheConferencePage() {
        login(newAccount("受邀"));
        follow("https://www.confapp.example/invitation/7c9e6679-7425-40de-944b-e07fc1f90ae7");
        Intent page = waitForStarted(ConferenceResultForVisitorActivity.class);
        assertEquals("7c9e6679-7425-40de-944b-e07fc1f90ae7",
                page.getStringExtra("com.pridarix.ui.conference.room.ConferenceResultForVisitorActivity.EXTRA_CONFERENCE_ID"));
    }

    @Test
    public void aRoomLinkOpensTheRoom() {
        login(newAccount("访客"));
        // The custom scheme and the https form on the bare host both lead to the room, with the
        // last path segment as room id, Chinese text included.
        follow("pridarix://rooms/演示用户的会议室");
        Intent room = waitForStarted(MeetingRoomForCommonActivity.class);
        assertEquals("演示用户的会议室", room.getStringExtra(JoinConferenceActivityTest.COMMON_ROOM_ID));
        follow("https://confapp.example/rooms/100000");
        assertEquals("100000", waitForStarted(MeetingRoomForCommonActivity.class).getStringExtra(JoinConferenceActivityTest.COMMON_ROOM_ID));
    }

    @Test
    public void withoutASessionTheLinkGoesToLogin() {
        // No login precedes this, so there is no session and the link leads to login instead.
        SessionManager.init(app());
        DeepLinkActivity activity = follow("pridarix://conferences/0f8fad5b-d9cb-469f-a165-70867728950e");
        waitForStarted(LoginActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherLinksAreNotTaken() {
        // Neither an unhandled path on the app's host nor the room path on another host resolves
        // to any activity.
        assertTrue(app().getPackageManager().queryIntentActivities(link("https://www.confapp.example/help"), 0).isEmpty());
        assertTrue(app().getPackageManager().queryIntentActivities(link("https://example.org/rooms/1"), 0).isEmpty());
    }
}
