package com.pridarix.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridarix.R;
import com.pridarix.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Account;
import stubserver.ServerTestRunner;

/**
 * Job 4: sharing the app. QQ and Qzone go through the QQ stand-in, which answers that QQ is not
 * installed, and the result is reported to the server; WeChat (the real SDK) is not installed
 * either: it has no timeline to share to.
 */
@RunWith(ServerTestRunner.class)
public class ShareTest {
    private final PlanScreens screens = new PlanScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    private List<JSONObject> sharesOf(Account account) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(screens.server.state().socialShares());
            for (int i = 0; i < all.length(); i++) {
                if (account.userId.equals(all.getJSONObject(i).optString("userId"))) out.add(all.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    @Test
    public void shareResultsAreReported() throws Exception {
        Account account = screens.newUserLoggedIn();
        // As the personal tab opens it.
        WXEntryActivity.launch(screens.host());
        WXEntryActivity share = screens.follow(WXEntryActivity.class);

        screens.click(share, R.id.option_wechat_share_qq);
        screens.waitFor("the QQ report", () -> sharesOf(account).size() == 1);
        JSONObject qq = sharesOf(account).get(0);
        assertEquals(2, qq.getInt("to"));
        assertEquals(-1, qq.getInt("state"));
        assertTrue(qq.getString("extra"), qq.getString("extra").startsWith("-6 -- "));
        assertEquals("-6", screens.toast());

        screens.click(share, R.id.option_wechat_share_qzone);
        screens.waitFor("the Qzone report", () -> sharesOf(account).size() == 2);
        assertEquals(3, sharesOf(account).get(1).getInt("to"));
        assertEquals(-1, sharesOf(account).get(1).getInt("state"));

        screens.click(share, R.id.option_wechat_share_timeline);
        assertEquals("您当前的微信版本不支持分享朋友圈", screens.toast());
        // WeChat never answers a share it did not get: nothing more is reported.
        screens.click(share, R.id.option_wechat_share);
        assertEquals(2, sharesOf(account).size());
    }
}
