/*
 * Shows the base and VIP privilege grids for buying membership. Cached privilege JSON is drawn at
 * once, then a request replaces it. A loading label doubles as the error message and retry button
 * when the request fails. hasCachedData, set only in onCreate, decides whether that label is ever
 * visible.
 */
package com.pridarix.ui.plan.vip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.ui.plan.AVPriceActivity;
import com.pridarix.ui.view.PrivilegeCombinationView;
import com.obvora.model.conference.SessionManager;

import app.net.callback.ApiErrorCallback;
import app.notify.CrashLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipPrivilegeActivity extends BaseActivity {
    private PrivilegeCombinationView baseCombinationView;
    private PrivilegeCombinationView vipCombinationView;
    private TextView loadingText;
    /**
     * Set to true once a usable cache entry has been drawn; it then keeps the loading label GONE
     * on every load and retry.
     */
    private boolean hasCachedData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_privilege);
        setTitle2("开通会员");
        // Returning right after finish skips all of the view setup below.
        if (getIntent() == null) {
            finish();
            return;
        }
        baseCombinationView = findViewById(R.id.combination_view_base);
        vipCombinationView = findViewById(R.id.privilege_view);
        View viewById = findViewById(R.id.buy_btn);
        viewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after the start takes this screen off the back stack, so pressing back
                // on the price screen goes to the screen before this one.
                AVPriceActivity.start(activity, 256);
                finish();
            }
        });
        loadingText = findViewById(R.id.loading_text);

        JSONObject cached = VipDataCache.getCachedPrivilegeTotal();
        if (cached != null) {
            hasCachedData = true;
            showPrivileges(cached);
        }
        loadPrivileges();
    }

    /**
     * Each call, a retry included, resets the label text and removes the retry listener first, so
     * taps during a pending request don't start a second one.
     */
    private void loadPrivileges() {
        loadingText.setText("正在加载数据....");
        loadingText.setOnClickListener(null);
        // While cached data is shown the label stays GONE, so the failure text set below only
        // becomes visible when there was no cache.
        loadingText.setVisibility(hasCachedData ? View.GONE : View.VISIBLE);
        SessionManager.getInstance().getVipPrivileges(new ApiErrorCallback() {
            @Override
            public void onSuccess(String response) {
                // The label is hidden before parsing, so a response that fails to parse leaves it
                // hidden and the grids as they were.
                loadingText.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    showPrivileges(json);
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }
            }

            @Override
            public void onApiError(int httpCode, int errorCode, String errorMsg) {
                loadingText.setText("数据加载失败\n轻触屏幕重试");
                loadingText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPrivileges();
                    }
                });
            }
        });
    }

    /**
     * Either array may be missing and is then skipped; element i fills slot i of its grid, and
     * missing keys become empty strings.
     */
    private void showPrivileges(JSONObject json) {
        JSONArray baseArray = json.optJSONArray("base");
        if (baseArray != null) {
            for (int i = 0; i < baseArray.length(); i++) {
                JSONObject item = baseArray.optJSONObject(i);
                String icon = item.optString("icon");
                String title = item.optString("title");
                String subtitle = item.optString("subtitle");
                baseCombinationView.setPrivilege(i, icon, title, subtitle);
            }
        }
        JSONArray vipArray = json.optJSONArray("vip");
        if (vipArray != null) {
            for (int i = 0; i < vipArray.length(); i++) {
                JSONObject item = vipArray.optJSONObject(i);
                String icon = item.optString("icon");
                String title = item.optString("title");
                String subtitle = item.optString("subtitle");
                vipCombinationView.setPrivilege(i, icon, title, subtitle);
            }
        }
    }
}
