/*
 * Shows a two-column comparison of two plans: a header plus rows, each with an icon and a left and
 * right title, subtitle and link. onCreate first renders any JSON stored under CACHE_FILE_NAME
 * through SessionManager.readValue, then requests fresh data with getPlanCompare. showComparison
 * parses either source into ComparisonItem objects for ComparisonAdapter and writes the raw JSON
 * back to the cache only for server data. Row buttons report their link through
 * ComparisonClickListener, and the activity opens it in WebViewActivity, using the vendor site
 * when the link is empty. A contact button offers QQ, phone support or the enterprise audit
 * screen.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.ui.WebViewActivity;
import com.pridarix.ui.plan.certification.EnterpriseAuditActivity;
import com.pridarix.util.ContactHelper;
import com.pridarix.util.ImageLoader;

import app.net.callback.SessionAwareCallback;
import app.logging.ViewUtils;
import app.notify.CrashLogger;
import com.obvora.model.conference.SessionManager;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanCompareActivity extends BaseActivity {
    /**
     * Cache key read in onCreate and written only by showComparison when its data came from the
     * server.
     */
    private static final String CACHE_FILE_NAME = "CACHE_PLAN_COMPARE.JSON";

    private TextView leftTitleView;
    private TextView leftSubtitleView;
    private TextView rightTitleView;
    private TextView rightSubtitleView;
    private ComparisonAdapter adapter;

    /**
     * Sets the header first, then the rows, and caches last, so only JSON that parsed fully is
     * ever written. A missing "description" or "items" object, or malformed JSON, throws and is
     * logged; any header labels set before the failure keep their new text.
     */
    private void showComparison(String json, boolean fromUpdate) {
        try {
            JSONObject jRoot = new JSONObject(json);
            JSONObject jDesc = jRoot.optJSONObject("description");
            leftTitleView.setText(jDesc.optString("l_title"));
            leftSubtitleView.setText(jDesc.optString("l_subtitle"));
            rightTitleView.setText(jDesc.optString("r_title"));
            rightSubtitleView.setText(jDesc.optString("r_subtitle"));

            JSONArray items = jRoot.optJSONArray("items");
            // Each element of "items" becomes one row in array order; an empty array clears the
            // list.
            ArrayList<ComparisonItem> comparisonItems = new ArrayList<ComparisonItem>(items.length());
            for (int i = 0; i < items.length(); i++) {
                comparisonItems.add(new ComparisonItem(items.optJSONObject(i)));
            }
            // The new list fully replaces the rows, so server data overwrites what the cache
            // showed.
            adapter.replaceItems(comparisonItems);
            adapter.notifyDataSetChanged();
            // Cached input is not written back, which would only store the same text again.
            if (!fromUpdate) {
                return;
            }
            SessionManager.getInstance().writeValue(CACHE_FILE_NAME, json);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_compare);
        setTitle2("会员版 V.S 企业版");
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            leftTitleView = (TextView) findViewById(R.id.left_title_label);
            leftSubtitleView = (TextView) findViewById(R.id.left_subtitle_label);
            rightTitleView = (TextView) findViewById(R.id.right_title_label);
            rightSubtitleView = (TextView) findViewById(R.id.right_subtitle_label);

            ListView listView = (ListView) findViewById(R.id.list_view);
            adapter = new ComparisonAdapter(activity);
            listView.setAdapter(adapter);
            // Both sides behave the same; a row without a link yields an empty string and falls
            // back to the vendor site.
            adapter.setListener(new ComparisonClickListener() {
                @Override
                public void onRightClick(String url) {
                    if (TextUtils.isEmpty(url)) {
                        url = "http://www.conference-vendor.example";
                    }
                    WebViewActivity.start(activity, url);
                }

                @Override
                public void onLeftClick(String url) {
                    if (TextUtils.isEmpty(url)) {
                        url = "http://www.conference-vendor.example";
                    }
                    WebViewActivity.start(activity, url);
                }
            });

            findViewById(R.id.button_more_services).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            findViewById(R.id.button_contact_us).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle("联系我们");
                    dialog.setItems(new String[]{ "QQ客服", "电话客服"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == 0) {
                                ContactHelper.openQq(activity);
                            } else if (i == 1) {
                                ContactHelper.callHotline(activity);
                            }
                        }
                    });
                    // The positive button opens enterprise verification, separate from the two
                    // list choices.
                    dialog.setPositiveButton("前往开通", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EnterpriseAuditActivity.start(activity);
                        }
                    });
                    dialog.setNegativeButton("取消", null);
                    dialog.show();
                }
            });

            // Show the cached comparison first, then refresh it from the server
            String cache = SessionManager.getInstance().readValue(CACHE_FILE_NAME);
            if (!TextUtils.isEmpty(cache)) {
                showComparison(cache, false);
            }
            SessionManager.getInstance().getPlanCompare(new SessionAwareCallback() {
                @Override
                public void onSuccess(String result) {
                    showComparison(result, true);
                }

                @Override
                public void onSessionExpired(int code, int sub, String msg) {

                }

                @Override
                public void onApiError(int code, int sub, String msg) {
                    // Shows the message with both codes, e.g. "msg(code:sub)"; whatever the cache
                    // displayed stays on screen.
                    showToastMessage(String.format("%s(%d:%d)", msg, code, sub));
                }
            });
        }
    }

    /**
     * Receives the tapped row's link for that side, which may be an empty string.
     */
    private interface ComparisonClickListener {
        void onRightClick(String url);

        void onLeftClick(String url);
    }

    /**
     * Built from one "items" element; optString turns missing keys into empty strings, so no field
     * is null.
     */
    private class ComparisonItem {
        public final String iconUrl;
        public final String leftSubtitle;
        public final String leftTitle;
        public final String leftUrl;
        public final String rightSubtitle;
        public final String rightTitle;
        public final String rightUrl;

        public ComparisonItem(JSONObject obj) {
            this.iconUrl = obj.optString("iconUrl");
            this.leftSubtitle = obj.optString("l_subtitle");
            this.leftTitle = obj.optString("l_title");
            this.leftUrl = obj.optString("l_url");
            this.rightSubtitle = obj.optString("r_subtitle");
            this.rightTitle = obj.optString("r_title");
            this.rightUrl = obj.optString("r_url");
        }
    }

    /**
     * Binds ComparisonItem rows to the item_plan_comparsion layout and forwards button taps to the
     * listener set by setListener.
     */
    private class ComparisonAdapter extends ListBaseAdapter<ComparisonItem> {

        /**
         * May be null until setListener runs; onCreate sets it right after attaching the adapter.
         */
        private ComparisonClickListener listener;

        public ComparisonAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_plan_comparsion, viewGroup, false);
            }
            final ComparisonItem item = (ComparisonItem) getItem(i);
            ImageView iconView = (ImageView) ViewUtils.findViewCached(convertView, R.id.icon_image_view);
            // Called on every bind so a recycled row loads the icon of its current item.
            ImageLoader.display(item.iconUrl, iconView);

            View leftButton = ViewUtils.findViewCached(convertView, R.id.button_left);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps before a listener is set are ignored rather than failing.
                    if (listener != null) {
                        listener.onLeftClick(item.leftUrl);
                    }
                }
            });
            TextView leftTitleLabel = (TextView) ViewUtils.findViewCached(convertView, R.id.left_title_label);
            TextView leftSubtitleLabel = (TextView) ViewUtils.findViewCached(convertView, R.id.left_subtitle_label);
            leftTitleLabel.setText(item.leftTitle);
            leftSubtitleLabel.setText(item.leftSubtitle);

            View rightButton = ViewUtils.findViewCached(convertView, R.id.button_right);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRightClick(item.rightUrl);
                    }
                }
            });
            TextView rightTitleLabel = (TextView) ViewUtils.findViewCached(convertView, R.id.right_title_label);
            TextView rightSubtitleLabel = (TextView) ViewUtils.findViewCached(convertView, R.id.right_subtitle_label);
            rightTitleLabel.setText(item.rightTitle);
            rightSubtitleLabel.setText(item.rightSubtitle);
            return convertView;
        }

        /**
         * Replaces any earlier listener; rows already bound pick it up because their click
         * handlers read the field at tap time.
         */
        public void setListener(ComparisonClickListener listener) {
            this.listener = listener;
        }
    }
}
