/*
 * Runs the balance, recharge and cost screens against the stub server through PlanScreens. Records
 * are booked straight on the server, each screen is started the way the app starts it, and each
 * step runs the main looper until the server's replies fill the views. tearDown closes every
 * screen so that none stays open into the next test.
 */
package com.pridarix.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.pridarix.R;
import com.pridarix.model.CallRecord;
import com.pridarix.model.TimeFee;
import com.pridarix.ui.ConsumeListsActivity;
import com.pridarix.ui.ProductActivity;
import com.pridarix.ui.RechargeListsActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.Account;
import stubserver.ServerTestRunner;

/** Job 1: the balance screen shows the account's balance; its history lists the recharges and the costs. */
@RunWith(ServerTestRunner.class)
public class BalanceRecordsTest {
    private final PlanScreens screens = new PlanScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void balanceAndRecordsComeFromTheServer() {
        // A fresh account per test keeps the booked records apart from other tests on the shared
        // server.
        Account account = screens.newUserLoggedIn();
        // Booked outside the app (this server books nothing for an order): a recharge of 50 yuan,
        // and a call in March 2016 that cost 12.5 yuan.
        screens.plans.addRecharge(account.userId, "2016-03-01 10:00:00", 5000);
        // The calendar is in the default time zone; milliseconds keep their current value but are
        // dropped by the division into seconds.
        Calendar march = Calendar.getInstance();
        march.set(2016, Calendar.MARCH, 8, 9, 30, 0);
        // 12.5 is the cost in yuan and 1800 s is the call length, which shows as 30 minutes below.
        screens.plans.addCost(account.userId, "周会", 12.5, 4, march.getTimeInMillis() / 1000, 1800);

        // As the convene screen opens it on a balance error: with the phone, balance unknown.
        ProductActivity.start(screens.host(), account.mobile);
        ProductActivity product = screens.follow(ProductActivity.class);
        // "--.--" is what the screen shows before the balance arrives.
        screens.waitFor("the balance", () -> !screens.text(product, R.id.id_balance).equals("--.--"));
        // The 5000 recharge is 50.00 yuan; minus the 12.50 cost gives 37.50.
        assertEquals("37.50", screens.text(product, R.id.id_balance));

        screens.click(product, R.id.id_history);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Two entries: costs at index 0 and recharges at index 1.
        assertEquals(2, menu.getMenu().size());
        MenuItem recharge = menu.getMenu().getItem(1);
        assertEquals("充值记录", recharge.getTitle().toString());
        // The item is clicked through the listener registered on the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(recharge);
        RechargeListsActivity recharges = screens.follow(RechargeListsActivity.class);
        ListView list = recharges.findViewById(R.id.listview);
        screens.waitFor("the recharges", () -> list.getAdapter().getCount() == 1);
        // The recharge booked as 5000 comes back as a fee of 50.
        assertEquals(50, ((TimeFee) list.getAdapter().getItem(0)).getFee());
        assertEquals("2016-03-01 10:00:00", ((TimeFee) list.getAdapter().getItem(0)).getTime());

        // The same popup is used again to open the cost list.
        MenuItem consume = menu.getMenu().getItem(0);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(consume);
        ConsumeListsActivity costs = screens.follow(ConsumeListsActivity.class);
        ((Spinner) costs.findViewById(R.id.year_spinner)).setSelection(1);     // 2016
        ((Spinner) costs.findViewById(R.id.month_spinner)).setSelection(2);    // March
        // The query uses whichever year and month the spinners now hold.
        screens.click(costs, R.id.query_button);
        ListView costList = costs.findViewById(R.id.consumption_list_view);
        // One header (the summary) and one record.
        screens.waitFor("the costs", () -> costList.getAdapter().getCount() == 2);
        // Item 0 is the summary header, so the record is item 1.
        CallRecord record = (CallRecord) costList.getAdapter().getItem(1);
        assertEquals("周会", record.getSubject());
        assertEquals("30分钟", record.getDurationText());
        // The header row is built with getView(0) to read the total it shows.
        assertEquals("￥12.50", screens.text(costList.getAdapter().getView(0, null, costList), R.id.total_consume_text));

        // Another month has nothing.
        ((Spinner) costs.findViewById(R.id.month_spinner)).setSelection(3);
        screens.click(costs, R.id.query_button);
        // A count of 1 is the header alone, and the empty view then gives its own text.
        screens.waitFor("April", () -> costList.getAdapter().getCount() == 1
                && screens.text(costs, R.id.empty_view).equals("无消费记录"));
        // The query button is usable again after an empty answer.
        assertTrue(costs.findViewById(R.id.query_button).isEnabled());
    }

    @Test
    public void noRecordsSaySo() {
        Account account = screens.newUserLoggedIn();
        // A new account has no recharges at all.
        RechargeListsActivity.start(screens.host());
        RechargeListsActivity recharges = screens.follow(RechargeListsActivity.class);
        screens.waitFor("the answer", () -> screens.text(recharges, R.id.id_empty_view).equals("您没有充值记录"));

        ProductActivity.start(screens.host(), account.mobile);
        ProductActivity product = screens.follow(ProductActivity.class);
        // With no records the balance shows 0.00, not the placeholder.
        screens.waitFor("the balance", () -> screens.text(product, R.id.id_balance).equals("0.00"));
    }
}
