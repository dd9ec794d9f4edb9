/*
 * Drives rating a finished event end to end against the stub server. pastEvent seeds an event
 * whose members include the attendee, and one member's rating is stored first; the attendee then
 * opens the visitor result page. Setting its editable star bar leads to AppraiseActivity, and
 * submitting that leads to AppraiseResultActivity, which lists every rating. follow moves from
 * screen to screen by waiting for the intent the previous screen started, so launcher and
 * clearStarted in setUp must run before any test step. The second test checks that an account that
 * is not a member gets a refusal toast and no rating is stored.
 */
package com.pridarix.rooms;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.rooms.RoomTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.pridarix.R;
import com.pridarix.model.AppraiseEntity;
import com.pridarix.ui.conference.room.AppraiseActivity;
import com.pridarix.ui.conference.room.AppraiseResultActivity;
import com.pridarix.ui.conference.room.ConferenceResultForVisitorActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.ServerTestRunner;

/** Job 5: rating an event that has taken place (once), and the list of ratings. */
@RunWith(ServerTestRunner.class)
public class RatingTest {
    /**
     * owner hosts the event and attendee is the one who logs in and rates; setUp builds fresh ones
     * for each test.
     */
    private Account owner, attendee;
    private Activity launcher;

    @Before
    public void setUp() {
        // The nanoTime remainder (0 to 999) varies the nickname between tests, and with it the
        // room name that roomOf derives from the nickname.
        owner = newAccount("发起人" + System.nanoTime() % 1000);
        attendee = newAccount("参会者");
        // A bare activity used as the Context that the screens' start and launch methods are
        // called with.
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        clearStarted();
    }

    /**
     * Waits for the intent that started an activity of this class and builds it from that intent,
     * so something must already have started it.
     */
    private <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, waitForStarted(type)).setup().get();
    }

    /** The rating bar one can set (the summary's bar only shows the average). */
    private static RatingBar editableStars(View root) {
        // Indicator bars are skipped, so the average shown in the summary is passed over and the
        // first settable bar in depth-first order is returned, or null if there is none.
        if (root instanceof RatingBar && !((RatingBar) root).isIndicator()) return (RatingBar) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                RatingBar r = editableStars(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void anAttendeeRatesThePastEventOnceAndSeesTheRatings() {
        Account other = newAccount("老参会者");
        Conferences.Conference c = pastEvent(owner, "技术沙龙", attendee, other);
        rooms.rate(c.id, other.userId, 3, "还行");
        login(attendee);

        // the result page offers the rating to those who took part
        ConferenceResultForVisitorActivity.start(launcher, c.id);
        ConferenceResultForVisitorActivity page = follow(ConferenceResultForVisitorActivity.class);
        // A one-element array, because the lambda can't assign to a local; it carries the bar
        // found inside waitFor out to the code below.
        final RatingBar[] found = new RatingBar[1];
        waitFor("the rating row", () -> {
            // Rows are created only during a layout pass, so each poll lays the page out again
            // before searching it.
            layout(page);
            found[0] = editableStars(page.getWindow().getDecorView());
            return found[0] != null;
        });
        RatingBar stars = found[0];
        // Setting the rating is what starts AppraiseActivity, and that screen opens with the same
        // 4 stars.
        stars.setRating(4);
        AppraiseActivity rate = follow(AppraiseActivity.class);
        assertEquals(4f, ((RatingBar) rate.findViewById(R.id.ratingbar_conference_rate)).getRating(), 0f);
        ((EditText) rate.findViewById(R.id.et_conference_rate_message)).setText("收获很大");
        rate.findViewById(R.id.button_conference_rate).performClick();

        AppraiseResultActivity results = follow(AppraiseResultActivity.class);
        assertTrue(rate.isFinishing());
        // The stub keeps ratings as userId:stars:message in the order they were given, so the
        // seeded 3 comes before the new 4.
        assertEquals(Arrays.asList(other.userId + ":3:还行", attendee.userId + ":4:收获很大"), rooms.ratings(c.id));
        ListView list = results.findViewById(R.id.lv_conference_appraise_results);
        waitFor("the ratings", () -> list.getAdapter().getCount() == 2);
        // Item 0 is the attendee's rating, so the list shows the newest first, the reverse of the
        // server's order above.
        AppraiseEntity newest = (AppraiseEntity) list.getAdapter().getItem(0);
        assertEquals("参会者", newest.nickname);
        assertEquals(4, newest.appraise);
        assertEquals("收获很大", newest.message);

        // a second rating is refused
        AppraiseActivity.launch(launcher, c.id, 5);
        AppraiseActivity again = follow(AppraiseActivity.class);
        again.findViewById(R.id.button_conference_rate).performClick();
        waitForToast("您已经评价过了");
        // Still 2: the refused attempt stored nothing.
        assertEquals(2, rooms.ratings(c.id).size());
    }

    @Test
    public void someoneWhoDidNotTakePartCannotRate() {
        Conferences.Conference c = pastEvent(owner, "闭门会议", attendee);
        Account stranger = newAccount("路人");
        login(stranger);
        AppraiseActivity.launch(launcher, c.id, 2);
        AppraiseActivity rate = follow(AppraiseActivity.class);
        rate.findViewById(R.id.button_conference_rate).performClick();
        waitForToast("只有参加过活动的人可以评价");
        assertTrue(rooms.ratings(c.id).isEmpty());
    }
}
