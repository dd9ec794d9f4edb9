/*
 * Tests the help menu reached through the settings and the about screen: feedback, the FAQ and the
 * permission guides. The feedback test writes a log file into the external cache, then checks the
 * remaining-characters counter, that a draft outlives a destroyed screen, that sending clears the
 * input and adds one row to the history, and that the server records a log upload named after the
 * user. The empty-feedback test checks that a blank message is refused. helpPagesOpen opens each
 * guide screen from the same menu, taps one row and checks that the URL handed to WebViewActivity
 * is the one its WebView loads. It then sets the device brand to show when the auto-start button
 * fails and when it succeeds.
 */
package com.pridarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.pridarix.R;
import com.pridarix.model.RateReply;
import com.pridarix.ui.FAQActivity;
import com.pridarix.ui.FeedbackActivity;
import com.pridarix.ui.FeedbackFAQActivity;
import com.pridarix.ui.PermissionContactsActivity;
import com.pridarix.ui.PermissionRecordActivity;
import com.pridarix.ui.PermissionSelfStartActivity;
import com.pridarix.ui.WebViewActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBuild;

import stubserver.Account;
import stubserver.ServerTestRunner;

/**
 * Job 6, from the launcher through the settings and the about screen: the help menu; feedback (draft kept, sent with the log, history from the server); the FAQ and the
 * per-vendor permission guides.
 */
@RunWith(ServerTestRunner.class)
public class FeedbackHelpTest {
    /**
     * The extra under which WebViewActivity receives the page to load; the guide screens put their
     * URL there.
     */
    private static final String URL_EXTRA = "com.pridarix.ui.WebViewActivity.EXTRA_URL";
    private final AccountScreens screens = new AccountScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void feedbackIsSentWithTheLogAndShownInTheHistory() throws Exception {
        Account account = screens.newAccount("secret1");
        // a log written today, which the first feedback uploads
        File logs = new File(screens.app.getExternalCacheDir(), "logs");
        // mkdirs makes the logs directory if it is missing, so the FileWriter below can create
        // app.log.
        logs.mkdirs();
        try (FileWriter w = new FileWriter(new File(logs, "app.log"))) {
            w.write("a line of today's log\n");
        }

        FeedbackFAQActivity menu = screens.openHelp(screens.logIn(account, "secret1"));
        screens.click(menu, R.id.item_feedback);
        FeedbackActivity feedback = screens.follow(FeedbackActivity.class);
        View empty = feedback.findViewById(R.id.tv_no_quest_list);
        // For a new account the history is empty, so the empty label turning visible shows that
        // the server's answer has arrived.
        screens.waitFor("the history", () -> empty.getVisibility() == View.VISIBLE);
        assertFalse(feedback.findViewById(R.id.btn_summit).isEnabled());
        // The counter shows the characters left out of 400; typing the six characters below leaves
        // 400 - 6 = 394.
        assertEquals("400/400", screens.text(feedback, R.id.tv_answer_num));

        // a draft survives leaving the screen
        screens.type(feedback, R.id.edit_content, "会议中有回声");
        assertEquals("394/400", screens.text(feedback, R.id.tv_answer_num));
        // Destroying the screen means the reopened one is a new instance, so the restored text
        // must come from saved state and not from the old views.
        screens.controller(feedback).pause().stop().destroy();
        screens.click(menu, R.id.item_feedback);
        feedback = screens.follow(FeedbackActivity.class);
        View emptyAgain = feedback.findViewById(R.id.tv_no_quest_list);
        // the history is read again on start; a reload asked for while it is on its way is dropped
        screens.waitFor("the history again", () -> emptyAgain.getVisibility() == View.VISIBLE);
        assertEquals("会议中有回声", screens.text(feedback, R.id.edit_content));
        // Submit is enabled only because the restored draft is not empty.
        assertTrue(feedback.findViewById(R.id.btn_summit).isEnabled());

        screens.click(feedback, R.id.btn_summit);
        // The thank-you toast shows that the server accepted the feedback; the input is cleared
        // only after that.
        screens.waitFor("the reply", () -> "感谢您的意见与建议".equals(screens.toast()));
        assertEquals("", screens.text(feedback, R.id.edit_content));
        ListView list = feedback.findViewById(R.id.list_view);
        // The history is fetched again after sending and must now hold exactly the one message.
        screens.waitFor("the history", () -> list.getAdapter().getCount() == 1);
        assertEquals("会议中有回声", ((RateReply) list.getAdapter().getItem(0)).getRateContent());
        assertEquals(View.INVISIBLE, feedback.findViewById(R.id.tv_no_quest_list).getVisibility());
        // Only the prefix android_<userId>_ of the uploaded log's name is checked; the rest of the
        // name is not.
        String uploaded = "log uploaded: android_" + account.userId + "_";
        screens.waitFor("the log upload",
                () -> screens.server.state().log().stream().anyMatch(line -> line.contains(uploaded)));
    }

    @Test
    public void emptyFeedbackIsRefused() {
        FeedbackFAQActivity menu = screens.openHelp(screens.logIn(screens.newAccount("secret1"), "secret1"));
        screens.click(menu, R.id.item_feedback);
        FeedbackActivity feedback = screens.follow(FeedbackActivity.class);
        screens.type(feedback, R.id.edit_content, "");
        assertFalse(feedback.findViewById(R.id.btn_summit).isEnabled());
        // performClick calls the listener even on a disabled view, so the screen's own empty check
        // is what shows the refusal toast.
        screens.click(feedback, R.id.btn_summit);
        assertEquals("内容不可为空", screens.toast());
    }

    @Test
    public void helpPagesOpen() {
        FeedbackFAQActivity menu = screens.openHelp(screens.logIn(screens.newAccount("secret1"), "secret1"));

        screens.click(menu, R.id.item_faq);
        WebView faq = screens.follow(FAQActivity.class).findViewById(R.id.webview);
        assertEquals("http://www.vendor-site.example/pages/faq/faq-mobile-all.html", shadowOf(faq).getLastLoadedUrl());

        screens.click(menu, R.id.item_permission_contacts);
        PermissionContactsActivity contacts = screens.follow(PermissionContactsActivity.class);
        // The guide each row opens depends on its place in the list: row 3 here, row 0 for
        // recording and row 4 for auto-start.
        screens.clickRow(contacts, R.id.list_view, 3);
        assertGuide("http://www.vendor.example/mobile-jur/jur-xm-contact.html");

        screens.click(menu, R.id.item_permission_record);
        PermissionRecordActivity record = screens.follow(PermissionRecordActivity.class);
        screens.clickRow(record, R.id.list_view, 0);
        assertGuide("http://www.vendor.example/mobile-jur/jur-360-mc.html");

        screens.click(menu, R.id.item_permission_self_start);
        PermissionSelfStartActivity selfStart = screens.follow(PermissionSelfStartActivity.class);
        screens.clickRow(selfStart, R.id.self_start_list_view, 4);
        assertGuide("http://www.vendor.example/zqd/zqd-huawei.html");
        // the button opens the vendor's own auto-start settings, where there are any
        ShadowBuild.setBrand("unknown");
        ShadowBuild.setManufacturer("unknown");
        screens.click(selfStart, R.id.burron_self_start);
        assertEquals("抱歉，无法打开自启动设置界面", screens.toast());
        // Only the brand changes, while the manufacturer stays "unknown", so the brand alone is
        // enough to pick the vendor's settings screen.
        ShadowBuild.setBrand("Xiaomi");
        screens.click(selfStart, R.id.burron_self_start);
        // The settings screen is read straight from the started-activity queue and never started,
        // since that class is not part of the app.
        Intent settings = shadowOf(screens.app).getNextStartedActivity();
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", settings.getComponent().getClassName());
    }

    /** The guide row opened the web page screen with that page, and the screen loads it. */
    private void assertGuide(String url) {
        // next skips permission requests and fails unless the next real screen is WebViewActivity.
        Intent intent = screens.next(WebViewActivity.class);
        assertEquals(url, intent.getStringExtra(URL_EXTRA));
        WebView page = screens.start(intent).findViewById(R.id.wv_simple_commonwebview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }
}
