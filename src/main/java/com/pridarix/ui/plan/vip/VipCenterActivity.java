/*
 * Builds the member center screen. Three entries open the price, expansion and orders screens. A
 * privilege grid is filled first from the cached privilege JSON and then from a fresh request. The
 * member count and validity labels are refreshed from the session account each time the screen
 * starts. showVipItems serves both the cache path and the network path, so both write into the
 * same slots and the later one wins.
 */
package com.pridarix.ui.plan.vip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.ui.plan.AVPriceActivity;
import com.pridarix.ui.plan.MemberExpansionActivity;
import com.pridarix.ui.plan.VipOrdersActivity;
import com.pridarix.ui.view.PrivilegeCombinationView;
import com.obvora.model.conference.SessionManager;

import app.net.callback.ApiErrorCallback;
import app.notify.CrashLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipCenterActivity extends BaseActivity {
    private View priceEntry;
    private View expansionEntry;
    private TextView memberCountText;
    private TextView validityText;
    private PrivilegeCombinationView privilegeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);
        setTitle2("会员中心");

        priceEntry = findViewById(R.id.price_layout);
        priceEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AVPriceActivity.start(activity, 768);
            }
        });
        expansionEntry = findViewById(R.id.expansion_item_set);
        expansionEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberExpansionActivity.start(activity);
            }
        });
        View viewById = findViewById(R.id.order_item_set);
        viewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VipOrdersActivity.start(activity);
            }
        });

        privilegeView = findViewById(R.id.combination_view_base);
        memberCountText = findViewById(R.id.vip_count_text_down);
        validityText = findViewById(R.id.text_date_down);

        // Drawing the cache first gives the grid content before the request returns; with no
        // cache, or an unreadable one, the grid stays empty until loadVipData succeeds.
        JSONObject cached = VipDataCache.getCachedPrivilegeTotal();
        if (cached != null) {
            showVipItems(cached);
        }
        loadVipData();
    }

    private void loadVipData() {
        // A response that fails to parse is logged, and the grid keeps whatever the cache put
        // there.
        SessionManager.getInstance().getVipPrivileges(new ApiErrorCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    showVipItems(json);
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }
            }
        });
    }

    /**
     * Element i of the "vip" array fills slot i, so element 0 goes to slot 0; a missing key
     * becomes an empty string through optString. A JSON object without a "vip" array leaves the
     * grid untouched.
     */
    private void showVipItems(JSONObject json) {
        JSONArray vipArray = json.optJSONArray("vip");
        if (vipArray == null) {
            return;
        }
        for (int i = 0; i < vipArray.length(); i++) {
            JSONObject item = vipArray.optJSONObject(i);
            String icon = item.optString("icon");
            String title = item.optString("title");
            String subtitle = item.optString("subtitle");
            privilegeView.setPrivilege(i, icon, title, subtitle);
        }
    }
    
    /**
     * Runs on every start, not only the first, so returning from the expansion or price screen
     * shows the current capacity and expiry.
     */
    @Override
    protected void onStart() {
        super.onStart();
        String memberText;
        // An unpaid account still inside a temporary validity gets the temporary wording and no
        // expansion entry; every other account shows the entry unless it has expired. INVISIBLE
        // keeps the entry's space in the layout.
        if (!SessionManager.getInstance().getUser().getAccount().isPaid() && SessionManager.getInstance().getUser().getAccount().isTempValid()) {
            expansionEntry.setVisibility(View.INVISIBLE);
            // With a capacity of 50 this yields "50人(临时)", while the else branch yields "50人".
            memberText = String.format("%d人(临时)", SessionManager.getInstance().getUser().getAccount().getRoomCapacity());
        } else {
            expansionEntry.setVisibility(SessionManager.getInstance().getUser().getAccount().isExpired() ? View.INVISIBLE : View.VISIBLE);
            memberText = String.format("%d人", SessionManager.getInstance().getUser().getAccount().getRoomCapacity());
        }
        memberCountText.setText(memberText);
        // This local name shadows the field, which is why the next line needs this.
        String validityText = SessionManager.getInstance().getUser().getAccount().getExpireText();
        this.validityText.setText(validityText);
    }
}
