/*
 * Follows the server's notices from the conference list into the helper screen for a fresh
 * account. The unread count comes from the per-user HelperMessageDb; the helper is opened through
 * the only child of the list's first group. The test finds the welcome notice by title, taps it,
 * checks the URL handed to the web page screen and that one fewer notice is unread. It then loads
 * the messages again through HelperMessageRepo and checks that the count stays one lower, so the
 * read mark survives a new fetch.
 */
package com.pridarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pridarix.R;
import com.pridarix.model.HelperMessage;
import com.pridarix.model.HelperMessageDb;
import com.pridarix.model.HelperMessageRepo;
import com.pridarix.ui.HXTeamHelperActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Account;
import stubserver.ServerTestRunner;

/**
 * Job 7, from the launcher: the conference list fetches the server's notices; its helper row opens the
 * helper, which lists them, opens one and marks it read.
 */
@RunWith(ServerTestRunner.class)
public class HelperMessagesTest {
    private final AccountScreens screens = new AccountScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void noticesAreListedOpenedAndMarkedRead() {
        Account account = screens.newAccount("secret1");
        MainTabActivity main = screens.logIn(account, "secret1");
        // the server's notices go to every user (the seeded one: "欢迎使用"); a new user has read none
        ExpandableListView list = main.findViewById(R.id.conference_list);
        // The first group gets its one child, the helper row, once the notices are fetched.
        screens.waitFor("the notices", () -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
        int unread = new HelperMessageDb(screens.app, account.userId).countUnread();
        assertTrue(unread >= 1);
        list.expandGroup(0);
        // The group must be expanded before the child has a flat position; the click takes that
        // position, and the null view and id 0 are enough for the list to report the click.
        assertTrue(list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0));

        HXTeamHelperActivity helper = screens.follow(HXTeamHelperActivity.class);
        ListAdapter rows = ((ListView) helper.findViewById(R.id.lv_helpers)).getAdapter();
        // The helper lists as many rows as are unread, so for a new user every listed notice is
        // unread.
        assertEquals(unread, rows.getCount());
        int position = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            // If two notices share the title, the last one is used.
            if ("欢迎使用".equals(((HelperMessage) rows.getItem(i)).title)) position = i;
        }
        assertTrue("the notice is not listed", position >= 0);
        HelperMessage welcome = (HelperMessage) rows.getItem(position);
        assertEquals("这是您的第一条消息", welcome.summary);

        screens.clickRow(helper, R.id.lv_helpers, position);
        Intent page = screens.next(WebViewActivity.class);
        assertEquals(welcome.contentUrl, page.getStringExtra("com.pridarix.ui.WebViewActivity.EXTRA_URL"));
        // A new HelperMessageDb reads the stored read state again instead of a value kept by an
        // earlier instance.
        assertEquals(unread - 1, new HelperMessageDb(screens.app, account.userId).countUnread());
        // fetched again, the message stays read
        int[] again = {-1};
        new HelperMessageRepo(screens.app, account.userId).loadMessages(new HelperMessageRepo.HelperMessageCallback() {
            @Override
            public void onUnreadCounted(HelperMessage message, int count) {
            }

            @Override
            public void onLatestLoaded(HelperMessage newMessage, int count) {
                // Only the count passed to onLatestLoaded is checked; the unread callback is
                // ignored.
                again[0] = count;
            }
        });
        screens.waitFor("the notices", () -> again[0] >= 0);
        assertEquals(unread - 1, again[0]);
    }
}
