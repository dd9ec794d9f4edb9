/*
 * Shows the user's recharge orders in a list, first from a locally cached JSON string and then
 * from a fresh server request. onCreate reads the cached string from SessionManager, binds it,
 * sets fromCache, and then calls loadOrders. loadOrders requests the orders, and on success
 * bindOrders parses them, replaces the adapter items and writes the raw response back under the
 * same cache key. When no cached list is on screen, failures go to a tappable status view that
 * retries. When a cached list is on screen, failures show only a toast, and an expired session
 * logs the user out.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.ui.MainTabActivity;

import app.logging.DateUtils;
import app.logging.ViewUtils;
import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipOrdersActivity extends BaseActivity {

    /**
     * Set only in onCreate, once a non-empty cached string has been bound. While it is true, the
     * list already has content, so load failures must not cover it with the status view.
     */
    private boolean fromCache = false;
    private TextView statusView;

    /**
     * The retry click listeners call this method again, so each tap reissues the whole request.
     */
    private void loadOrders() {
        // With a cached list on screen, the status view stays hidden during the request, so no
        // loading text flashes over existing rows.
        if (!fromCache) {
            statusView.setText("正在加载数据...");
            statusView.setOnClickListener(null);
            statusView.setVisibility(View.VISIBLE);
        }

        SessionManager.getInstance().getWxRechargeOrders(new SessionAwareCallback() {
            @Override
            public void onSuccess(String data) {
                // Passing true makes a successful parse also refresh the cache. If parsing fails
                // but cached rows are showing, the status view stays hidden and the old rows
                // remain.
                if (bindOrders(data, true) || fromCache) {
                    statusView.setVisibility(View.GONE);
                } else {
                    statusView.setText("数据加载失败，点击重试");
                    statusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadOrders();
                        }
                    });
                }
            }

            @Override
            public void onApiError(int code, int messageId, String message) {
                if (!fromCache) {
                    // The text reads as the message followed by both numbers; for example, message
                    // "busy" with code 500 and messageId 1001 gives "busy(500/1001)".
                    statusView.setText(String.format("%s(%d/%d)", message, code, messageId));
                    statusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadOrders();
                        }
                    });
                } else {
                    showToastMessage(String.format("%s(%d/%d)", message, code, messageId));
                }
            }

            @Override
            public void onSessionExpired(int code, int messageId, String message) {
                // Logout runs first, and the toast still reports why the session ended.
                MainTabActivity.logout(activity);
                showToastMessage(String.format("%s(%d/%d)", message, code, messageId));
            }
        });
    }

    /**
     * One order built from a server JSON object. Absent keys fall back to org.json defaults of 0
     * or an empty string, so an empty object yields a zero-fee, unpaid order.
     */
    private class Order {
        public final int type; //2=扩容, else 会员
        public final String createTime;
        public final long startMillis;
        public final long endMillis;
        public final int fee;
        public final int status; //1=已付款, else 未付款
        public final int minutes;
        public final int capacity;
        public final int months;
        public final int days;

        public final String startText;
        public final String endText;

        public Order(JSONObject json) {
            this.type = json.optInt("type");
            json.optString("order_no");
            this.createTime = json.optString("createtime");
            this.fee = json.optInt("fee");
            this.status = json.optInt("status");
            json.optString("errmsg");
            json.optInt("way");
            this.minutes = json.optInt("pstn");
            this.capacity = json.optInt("capacity");
            this.months = json.optInt("month");
            this.days = json.optInt("day");
            json.optString("desc");
            // The server sends starttime in seconds, so it is scaled to milliseconds for Calendar
            // and the date formatter.
            this.startMillis = json.optLong("starttime") * 1000;

            // The end time is the start plus the whole months and then the extra days, in that
            // order. Calendar clamps the month step, so a start on the 31st plus one month lands
            // on the last day of a shorter month before the days are added.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startMillis);
            calendar.add(Calendar.MONTH, this.months);
            calendar.add(Calendar.DAY_OF_YEAR, this.days);
            this.endMillis = calendar.getTimeInMillis();

            startText = DateUtils.normalizeDateString(startMillis, "yyyy-MM-dd HH:mm");
            endText = DateUtils.normalizeDateString(endMillis, "yyyy-MM-dd HH:mm");
        }
    }

    /**
     * Renders each Order into the item_order layout, reusing recycled rows.
     */
    private class OrderAdapter extends ListBaseAdapter<Order> {

        public OrderAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is refilled below, so every field must be set on both branches,
            // including the status and type colours.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_order, parent, false);
            }

            TextView timeView = (TextView) ViewUtils.findViewCached(convertView, R.id.create_text);
            TextView membersView = (TextView) ViewUtils.findViewCached(convertView, R.id.member_text);
            TextView durationView = (TextView) ViewUtils.findViewCached(convertView, R.id.minute_text);
            TextView feeView = (TextView) ViewUtils.findViewCached(convertView, R.id.fee_text);
            TextView rangeView = (TextView) ViewUtils.findViewCached(convertView, R.id.create_range);
            TextView statusView = (TextView) ViewUtils.findViewCached(convertView, R.id.status_text);
            TextView typeView = (TextView) ViewUtils.findViewCached(convertView, R.id.order_type);

            Order order = getItem(position);

            timeView.setText(order.createTime);
            membersView.setText(String.format("%d人", order.capacity));
            durationView.setText(String.format("%d分钟", order.minutes));
            feeView.setText(String.format("￥%d", order.fee));
            // Status 1 shows grey paid text. Any other value, including a missing one read as 0,
            // shows red unpaid text.
            if (order.status == 1) {
                statusView.setText("已支付");
                statusView.setTextColor(Color.parseColor("#808080"));
            } else {
                statusView.setText("未付款");
                statusView.setTextColor(Color.parseColor("#FF6347"));
            }

            // The line break and tabs put the end time on an indented second line under the start
            // time.
            rangeView.setText(String.format("%s \n\t\t~ %s", order.startText, order.endText));
            // Type 2 is labelled as a temporary expansion. Every other type is labelled as a
            // membership recharge.
            if (order.type == 2) {
                typeView.setText("临时扩容");
                typeView.setBackgroundColor(Color.parseColor("#48D1CC"));
            } else {
                typeView.setText("会员充值");
                typeView.setBackgroundColor(Color.parseColor("#87CEFA"));
            }

            return convertView;

        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, VipOrdersActivity.class);
        context.startActivity(intent);
    }

    /**
     * Created in onCreate before any call to bindOrders, which writes into it.
     */
    private OrderAdapter adapter;

    /**
     * Returns true only when the whole string parses as a JSON array. On a JSONException it logs
     * the error, returns false and leaves the adapter's current items untouched. isRequest is true
     * only for server responses, so binding the cached string never rewrites the cache.
     */
    private boolean bindOrders(String ordersJson, boolean isRequest) {
        try {
            JSONArray jsonArray = new JSONArray(ordersJson);
            ArrayList<Order> orders = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                orders.add(new Order(jsonArray.optJSONObject(i)));
            }
            // The list is fully replaced rather than appended, so the server result supersedes any
            // cached rows.
            adapter.replaceItems(orders);
            adapter.notifyDataSetChanged();

            if (isRequest) {
                SessionManager.getInstance().writeValue("cache_order_key", ordersJson);
            }
            return true;
        } catch (JSONException exception) {
            CrashLogger.logException(exception);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip_order);
        setTitle2("我的订单");

        ListView listView = (ListView) findViewById(R.id.listView);
        // The adapter must exist before the cached bind below, and statusView must be assigned
        // before loadOrders, which writes to it.
        adapter = new OrderAdapter(activity);
        listView.setAdapter(adapter);

        statusView = (TextView) findViewById(R.id.status_view);

        String orderJson = SessionManager.getInstance().readValue("cache_order_key");
        // When nothing is cached, fromCache stays false and loadOrders shows the loading text.
        if (!TextUtils.isEmpty(orderJson)) {
            bindOrders(orderJson, false);
            fromCache = true;
            statusView.setVisibility(View.GONE);
        }
        loadOrders();
    }
}
