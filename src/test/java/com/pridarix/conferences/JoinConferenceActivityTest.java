/*
 * Checks the join-by-id screen against the server, one case per test. Each test logs in an account
 * the server just made, then drives the screen through join(), which opens it the way the
 * conference list does, types the key and taps join. Success cases wait for the started room
 * screen and read the room id from its intent. Failure cases read the dialog text through
 * serverMessage(). The last test drives the room password popup directly instead of the join
 * screen.
 */
package com.pridarix.conferences;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.conferences.ConferenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.R;
import com.pridarix.ui.conference.JoinConferenceActivity;
import com.pridarix.ui.conference.room.MeetingRoomForCommonActivity;
import com.pridarix.ui.conference.room.MeetingRoomForEnterpriseActivity;
import com.pridarix.ui.widget.popup.InputPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.ServerTestRunner;

/** Job 2: joining by room or conference id opens the room; the server's message shows otherwise. */
@RunWith(ServerTestRunner.class)
public class JoinConferenceActivityTest {
    /**
     * Fresh accounts per test, so one test's rooms, invitations and logins cannot leak into
     * another.
     */
    private Account host, guest;

    /**
     * Full extra names as literal strings, so the tests read the room id the way the room screens
     * receive it.
     */
    static final String COMMON_ROOM_ID = "com.pridarix.ui.conference.room.MeetingRoomForCommonActivity.EXTRA_ROOM_ID";
    static final String ENTERPRISE_ROOM_ID = "com.pridarix.ui.conference.room.MeetingRoomForEnterpriseActivity.EXTRA_ROOM_ID";

    @Before
    public void setUp() {
        host = newAccount("主持人");
        guest = newAccount("访客");
        // Audio permission is granted up front, so opening a room is not held back by a permission
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Forgets screens started by earlier tests, so waitForStarted only sees starts made by
        // this test.
        clearStarted();
    }

    /**
     * Opens the screen from a plain host activity, then builds it from the intent that start()
     * produced, so the screen gets the extras it would get in the app. The activity is returned so
     * callers can check whether it finished.
     */
    private JoinConferenceActivity join(String key) {
        // As the conference list's join button opens it.
        JoinConferenceActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        JoinConferenceActivity activity = Robolectric.buildActivity(JoinConferenceActivity.class,
                waitForStarted(JoinConferenceActivity.class)).setup().get();
        EditText id = activity.findViewById(R.id.et_room_id);
        id.setText(key);
        activity.findViewById(R.id.btn_join).performClick();
        return activity;
    }

    /**
     * Waits until the newest dialog is an AlertDialog and is showing, then returns its message
     * text; a dialog that is not yet shown would give stale or empty text.
     */
    private String serverMessage() {
        waitFor("the server's message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void anotherUsersRoomOpensAsTheCommonRoom() {
        login(guest);
        String room = Conferences.ownRoomId(host);
        JoinConferenceActivity activity = join(room);
        Intent opened = waitForStarted(MeetingRoomForCommonActivity.class);
        assertEquals(room, opened.getStringExtra(COMMON_ROOM_ID));
        // After handing off to the room, the join screen closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theUsersOwnRoomOpensAsTheAdministeredRoom() {
        // The same room id opens the enterprise room for its owner but the common room for a
        // guest, as the first test shows.
        login(host);
        String room = Conferences.ownRoomId(host);
        join(room);
        Intent opened = waitForStarted(MeetingRoomForEnterpriseActivity.class);
        assertEquals(room, opened.getStringExtra(ENTERPRISE_ROOM_ID));
    }

    @Test
    public void aConferenceIdOfAnInviteeOpensItsRoom() {
        login(host);
        Conferences.Conference c = conferences.create(host, "评审会", "conference");
        // The guest must be invited; aConferenceOfOthersAsksForItsPassword shows that an uninvited
        // user is asked for a password instead.
        conferences.invite(c, guest.userId, null, null, true);
        login(guest);
        join(c.id);
        Intent opened = waitForStarted(MeetingRoomForCommonActivity.class);
        // Joining by conference id opens the conference's room, so the extra holds c.roomId, not
        // c.id.
        assertEquals(c.roomId, opened.getStringExtra(COMMON_ROOM_ID));
    }

    @Test
    public void anUnknownIdShowsTheServersMessageAndStays() {
        login(guest);
        JoinConferenceActivity activity = join("no-such-room");
        assertEquals("会议室不存在，请检查会议室编号", serverMessage());
        // The screen stays open after a refusal so the id can be corrected.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEndedConferenceShowsTheServersMessage() {
        // Created and ended before anyone logs in; the refusal comes from the conference's state,
        // not from the login.
        Conferences.Conference c = conferences.create(host, "已结束的会", "conference");
        conferences.end(c);
        login(host);
        join(c.id);
        assertEquals("会议已结束", serverMessage());
    }

    @Test
    public void aConferenceOfOthersAsksForItsPassword() {
        Conferences.Conference c = conferences.create(host, "内部会议", "conference");
        login(guest);
        join(c.id);
        assertEquals("该会议需要密码", serverMessage());
    }

    /** A room's knock-in popup sends the password with the room id; a wrong one gets the server's message. */
    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneGivesTheConference() {
        Conferences.Conference c = conferences.create(host, "开放日", "conference");
        login(guest);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array gives the lambda something it can write to; the listener's value is
        // read back after waiting.
        final String[] confirmed = new String[1];
        InputPopup popup = new InputPopup(activity, c.roomId);
        popup.setListener(conf -> confirmed[0] = conf);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        EditText input = popup.getContentView().findViewById(R.id.editText_conf_id);
        // Picks a password that cannot match: if the real one is "000000" it types "111111",
        // otherwise "000000".
        input.setText("000000".equals(c.password) ? "111111" : "000000");
        popup.getContentView().findViewById(R.id.btn_submit_confrom_id).performClick();
        waitFor("the refusal", () -> "会议密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the popup open for another try.
        assertTrue(popup.isShowing());

        input.setText(c.password);
        popup.getContentView().findViewById(R.id.btn_submit_confrom_id).performClick();
        waitFor("the conference id", () -> confirmed[0] != null);
        // The right password hands the conference id, not the room id, to the listener.
        assertEquals(c.id, confirmed[0]);
    }
}
