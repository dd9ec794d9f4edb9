/*
 * Drives the plan and purchase screens against the stub server: screens are opened, or followed as
 * the app starts them, prices are read from their views, orders are confirmed, and ordersOf reads
 * the resulting orders back from the server. The WeChat pay screen reports that payment cannot
 * start, so each order created stays unpaid and the account keeps its type and capacity. Other
 * tests check refusals (renewal and the enterprise switch for a free account, an unknown plan
 * type), and the last one opens screens the app never reaches to see that they load the server's
 * plans. tearDown closes every screen a test opened.
 */
package com.pridarix.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.ui.plan.AVPriceActivity;
import com.pridarix.ui.plan.CommonQuestionActivity;
import com.pridarix.ui.plan.DurationShopActivity;
import com.pridarix.ui.plan.EnterpriseDurationActivity;
import com.pridarix.ui.plan.EnterpriseRegisterActivity;
import com.pridarix.ui.plan.EnterpriseRenewActivity;
import com.pridarix.ui.plan.ExpansionOrderReviewActivity;
import com.pridarix.ui.plan.MainPlanActivity;
import com.pridarix.ui.plan.MemberExpansionActivity;
import com.pridarix.ui.plan.OrderReviewActivity;
import com.pridarix.ui.plan.PlanCompareActivity;
import com.pridarix.ui.plan.PlanDetailActivity;
import com.pridarix.ui.plan.VipDurationActivity;
import com.pridarix.ui.plan.VipOrdersActivity;
import com.pridarix.ui.plan.VipShopActivity;
import com.pridarix.ui.plan.VipSwitchEnterpriseTipsActivity;
import com.pridarix.ui.plan.vip.VipCenterActivity;
import com.pridarix.ui.plan.vip.VipPrivilegeActivity;
import com.pridarix.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Account;
import stubserver.PlansApi;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/**
 * Job 2: the plan screens show the server's plans and prices and create an order; WeChat, which
 * is not on this machine, never takes it, so the order stays unpaid and the screen says so.
 */
@RunWith(ServerTestRunner.class)
public class PurchaseTest {
    private final PlanScreens screens = new PlanScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    private List<JSONObject> ordersOf(Account account) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // plans.orders() returns every order on the shared server as a JSON array.
        JSONArray all = new JSONArray(screens.plans.orders());
        for (int i = 0; i < all.length(); i++) {
            // Only orders of this user are kept; an order without "userId" gives "" and is
            // skipped.
            if (account.userId.equals(all.getJSONObject(i).optString("userId"))) out.add(all.getJSONObject(i));
        }
        return out;
    }

    /** A member whose membership runs for another year (set on the server before login). */
    private Account member() {
        // The account is changed on the server before login, so the session sees the membership
        // from the start.
        Account account = screens.newAccount();
        // The membership runs for 365 days from now.
        StubServer.shared().grant(account, 1, 365);
        // This capacity is what the center shows as "50人".
        account.roomCapacity = 50;
        return screens.login(account);
    }

    @Test
    public void becomingMemberCreatesAnUnpaidOrder() throws Exception {
        Account account = screens.newUserLoggedIn();
        VipPrivilegeActivity privileges = screens.open(VipPrivilegeActivity.class);
        // The privileges have loaded once the loading text is hidden.
        screens.waitFor("the privileges", () -> privileges.findViewById(R.id.loading_text).getVisibility() == View.GONE);
        screens.click(privileges, R.id.buy_btn);

        AVPriceActivity price = screens.follow(AVPriceActivity.class);
        // The prices have loaded once the status layout is hidden.
        screens.waitFor("the prices", () -> price.findViewById(R.id.avp_draw_layout_status).getVisibility() == View.GONE);
        assertEquals("3", screens.text(price, R.id.avp_attendee_input));           // minMembers
        assertEquals("600", screens.text(price, R.id.tb_a_price));                 // 3 x 200 a year
        screens.click(price, R.id.avp_label_check);                                // + the first timed line
        // Checking the line adds 20 to the 600 yearly price.
        assertEquals("620", screens.text(price, R.id.tb_a_price));
        screens.click(price, R.id.tb_a_submit);

        OrderReviewActivity review = screens.follow(OrderReviewActivity.class);
        // 3 members at 200 each a year, 620 in all with the timed line.
        assertEquals("3人 (￥200/人·年)", screens.text(review, R.id.plan_desc_label));
        assertEquals("￥620", screens.text(review, R.id.total_price_label));
        screens.click(review, R.id.button_confirm);

        WXPayEntryActivity pay = screens.follow(WXPayEntryActivity.class);
        assertEquals("无法启动微信支付", screens.text(pay, R.id.wxpay_entry_text));
        // The review screen finishes once the pay screen has been started.
        assertTrue(review.isFinishing());

        List<JSONObject> orders = ordersOf(account);
        assertEquals(1, orders.size());
        JSONObject order = orders.get(0);
        // The fee matches the total shown, and the capacity the 3 members chosen.
        assertEquals(620, order.getInt("fee"));
        assertEquals(3, order.getInt("capacity"));
        assertEquals(100, order.getInt("pstn"));
        assertEquals(0, order.getInt("status"));                                   // never paid
        assertEquals(0, account.type);                                             // still a free account

        // The orders screen asks for paid orders: there are none.
        VipOrdersActivity mine = screens.open(VipOrdersActivity.class);
        // The list is read once the status view is hidden.
        screens.waitFor("the orders", () -> mine.findViewById(R.id.status_view).getVisibility() == View.GONE);
        assertEquals(0, ((ListView) mine.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void renewalIsRefusedForAFreeAccount() throws Exception {
        Account account = screens.newUserLoggedIn();
        VipCenterActivity center = screens.open(VipCenterActivity.class);
        screens.click(center, R.id.price_layout);
        AVPriceActivity price = screens.follow(AVPriceActivity.class);              // 768: renewal
        screens.waitFor("the prices", () -> price.findViewById(R.id.avp_draw_layout_status).getVisibility() == View.GONE);
        // The price screen is submitted with its default choice.
        screens.click(price, R.id.tb_a_submit);
        OrderReviewActivity review = screens.follow(OrderReviewActivity.class);
        screens.click(review, R.id.button_confirm);
        // The confirm button being enabled again marks that the refusal has arrived.
        screens.waitFor("the refusal", () -> review.findViewById(R.id.button_confirm).isEnabled());
        // The server's error code is appended to the message in parentheses.
        assertEquals("体验帐号不能续费，请先开通会员(" + PlansApi.PLAN_NOT_ALLOWED + ")", screens.toast());
        assertTrue(ordersOf(account).isEmpty());
        // After a refusal the review screen stays open.
        assertFalse(review.isFinishing());
    }

    @Test
    public void priceScreenRefusesAnUnknownPlanType() {
        screens.newUserLoggedIn();
        // 512 is not a plan type the price screen accepts.
        AVPriceActivity price = (AVPriceActivity) screens.start(new Intent(screens.app, AVPriceActivity.class)
                .putExtra("com.pridarix.ui.plan.AVPriceActivity.EXTRA_TYPE", 512));
        assertEquals("参数错误", screens.toast());
        // After the toast the screen finishes itself.
        assertTrue(price.isFinishing());
    }

    @Test
    public void memberExpandsAndSwitchesToEnterprise() throws Exception {
        Account account = member();
        VipCenterActivity center = screens.open(VipCenterActivity.class);
        // The 50 set in member() is shown as the current member count.
        assertEquals("50人", screens.text(center, R.id.vip_count_text_down));
        screens.click(center, R.id.expansion_item_set);
        MemberExpansionActivity expansion = screens.follow(MemberExpansionActivity.class);
        screens.waitFor("the unit price", () -> screens.text(expansion, R.id.unit_price_label).equals("(￥6/人)"));
        // 52 = 50 + 2, so the default expansion adds 2 seats.
        assertEquals("52人", screens.text(expansion, R.id.new_total_label));
        // 2 seats at 6 each makes 12.
        assertEquals("12", screens.text(expansion, R.id.total_price_label));
        screens.click(expansion, R.id.button_submit);
        ExpansionOrderReviewActivity review = screens.follow(ExpansionOrderReviewActivity.class);
        screens.click(review, R.id.button_confirm);
        WXPayEntryActivity pay = screens.follow(WXPayEntryActivity.class);
        assertEquals("无法启动微信支付", screens.text(pay, R.id.wxpay_entry_text));
        JSONObject order = ordersOf(account).get(0);
        // The order the expansion creates has type 2 and the same fee of 12.
        assertEquals(2, order.getInt("type"));
        assertEquals(12, order.getInt("fee"));
        assertEquals(0, order.getInt("status"));
        assertEquals(50, account.roomCapacity);                                    // nothing added: unpaid

        VipSwitchEnterpriseTipsActivity tips = screens.open(VipSwitchEnterpriseTipsActivity.class);
        // Switching to enterprise is asked of the server; a member is allowed.
        screens.click(tips, R.id.next_text);
        // The switch has happened once the server account has an organization.
        screens.waitFor("the switch", () -> account.organization != null);
        // The member who switched becomes the organization's admin.
        assertTrue(account.orgAdmin);
    }

    @Test
    public void freeAccountCannotSwitchToEnterprise() {
        Account account = screens.newUserLoggedIn();
        VipSwitchEnterpriseTipsActivity tips = screens.open(VipSwitchEnterpriseTipsActivity.class);
        screens.click(tips, R.id.next_text);
        // The refusal is shown in an AlertDialog, which has to be showing before it is read.
        screens.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = screens.dialog().findViewById(android.R.id.message);
        assertEquals("仅会员可切换到企业版(" + PlansApi.PLAN_NOT_ALLOWED + ")", message.getText().toString());
        // A refused switch creates no organization.
        assertNull(account.organization);
    }

    @Test
    public void durationShopListsPackagesButWeChatIsNotThere() {
        screens.newUserLoggedIn();
        DurationShopActivity shop = screens.open(DurationShopActivity.class);
        ListView list = shop.findViewById(R.id.shop_packages);
        // header + two packages from plan_charge.json + the pay footer
        screens.waitFor("the packages", () -> list.getAdapter().getCount() == 4);
        // A new account has no minutes.
        assertEquals("0分钟", screens.text(shop, R.id.avp_minutes));
        // The pay channel asks the WeChat SDK: WeChat is not installed, so paying cannot start.
        assertFalse(shop.findViewById(R.id.weixin_pay_button).isEnabled());
    }

    /** Screens nothing in the app reaches still open when started and show the server's plans. */
    @Test
    public void unreachedPlanScreensOpenWhenStarted() {
        screens.newUserLoggedIn();
        MainPlanActivity main = screens.open(MainPlanActivity.class);
        // A new account is shown as the trial edition.
        assertEquals("体验版", screens.text(main, R.id.identity_textview));
        screens.waitFor("the main plans", () -> screens.text(main.findViewById(R.id.vip_plan_view), R.id.tv_subtitle)
                .equals("更多人数，更多时长"));

        // 257 is the plan type whose detail shows the member plan.
        PlanDetailActivity detail = (PlanDetailActivity) screens.start(new Intent(screens.app, PlanDetailActivity.class)
                .putExtra("PlanDetailActivity.extra.type", 257));
        ListView lines = detail.findViewById(R.id.plan_list_view);
        screens.waitFor("the VIP plan", () -> lines.getAdapter().getCount() == 4);  // header, 2 lines, footer
        assertEquals("会员版", screens.text(detail, R.id.title_textview));

        VipDurationActivity duration = screens.open(VipDurationActivity.class);
        // A new account has 0 minutes, and its button offers an upgrade to membership.
        screens.waitFor("the minutes", () -> screens.text(duration, R.id.duration_textview).equals("0"));
        assertEquals("升级为会员", screens.text(duration, R.id.renew_btn));

        PlanCompareActivity compare = screens.open(PlanCompareActivity.class);
        screens.waitFor("the comparison", () -> screens.text(compare, R.id.left_title_label).equals("会员版"));

        VipShopActivity vipShop = screens.open(VipShopActivity.class);
        ListView vipList = vipShop.findViewById(R.id.price_list_view);
        // Header, two price lines and footer make four rows.
        screens.waitFor("the VIP prices", () -> vipList.getAdapter().getCount() == 4);

        EnterpriseRegisterActivity register = screens.open(EnterpriseRegisterActivity.class);
        ListView entList = register.findViewById(R.id.price_list_view);
        // The enterprise price list has four rows as well.
        screens.waitFor("the enterprise prices", () -> entList.getAdapter().getCount() == 4);

        // These screens are only checked to build their main views.
        assertNotNull(screens.open(EnterpriseRenewActivity.class).findViewById(R.id.price_list_view));
        assertNotNull(screens.open(EnterpriseDurationActivity.class).findViewById(R.id.control_layout));
        assertNotNull(screens.open(CommonQuestionActivity.class).findViewById(R.id.web_wv));
        // Opening all these screens has bought nothing, so the PSTN balance is still 0.
        assertEquals(0, SessionManager.getInstance().getUser().getAccount().getPstnBalance());
    }
}
