/*
 * Confirms a plan purchase described by an OrderReviewInfo parcel and submits it for payment.
 * start puts the parcel into the Intent, and onCreate reads it back. It renders the member count,
 * per-person price with its period unit, the chosen option and the total, and wires two buttons:
 * confirm calls submitOrder, the other opens the vendor site in WebViewActivity. submitOrder locks
 * both buttons, maps the period to the API's time code and calls SessionManager.createAppOrder.
 * Its success, error and expired-session paths match ExpansionOrderReviewActivity, passing a reply
 * without "retcode" to WXPayEntryActivity.launchPay.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.OrderReviewInfo;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.WebViewActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.wxapi.WXPayEntryActivity;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;
import com.obvora.model.conference.SessionManager;

import org.json.JSONObject;

public class OrderReviewActivity extends BaseActivity {
    /**
     * Time codes sent to createAppOrder; submitOrder chooses one from orderInfo.period.
     */
    private static final int TIME_DAY = 0x01;
    private static final int TIME_MONTH = 0x02;
    private static final int TIME_YEAR = 0x03;

    private static final String EXTRA_ORDER_INFO = "com.pridarix.ui.plan.OrderReviewActivity.EXTRA_ORDER_INFO";

    private TextView periodView, discountView, totalPriceView, planDescView;
    /**
     * Disabled together while a request is pending and re-enabled together on every failure except
     * session expiry.
     */
    private View confirmButton, websiteButton;

    /**
     * Assigned in the same onCreate pass that wires the confirm button, so submitOrder always
     * finds it set.
     */
    private OrderReviewInfo orderInfo;

    private void submitOrder() {
        confirmButton.setEnabled(false);
        websiteButton.setEnabled(false);
        // uuid is the user's mobile number, and entId, oId and pId carry totalFee, optionId and
        // memberCount; createAppOrder takes them by position, so their order must be kept.
        String uuid = SessionManager.getInstance().getUser().getMobile();
        int entId = orderInfo.totalFee;
        int oId = orderInfo.optionId;
        int pId = orderInfo.memberCount;
        // The order API numbers the periods the other way round
        int time, p = orderInfo.period;
        // Period 1 sends TIME_YEAR (3), period 2 sends TIME_MONTH (2), and any other value,
        // including 0, sends TIME_DAY (1).
        if (p == 1) {
            time = TIME_YEAR;
        } else if (p == 2) {
            time = TIME_MONTH;
        } else {
            time = TIME_DAY;
        }
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        SessionManager.getInstance().createAppOrder(orderInfo.planId, uuid, entId, oId, pId, time, new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    // Any "retcode" key marks failure whatever its value; otherwise the whole
                    // object becomes the payment parameters.
                    if (response.has("retcode")) {
                        showToast("获取订单失败");
                        confirmButton.setEnabled(true);
                        websiteButton.setEnabled(true);
                    } else {
                        WXPayEntryActivity.launchPay(activity, response.toString());
                        finish();
                    }
                } catch (Exception e) {
                    // Also catches exceptions from launchPay, leaving both buttons usable for a
                    // retry.
                    CrashLogger.logException(e);
                    showToast("获取订单返回格式有误");
                    confirmButton.setEnabled(true);
                    websiteButton.setEnabled(true);
                }
                dialog.dismiss();
            }

            @Override
            public void onApiError(int code, int sub, String msg) {
                dialog.dismiss();
                showToast(String.format("%s(%d)", msg, sub));
                confirmButton.setEnabled(true);
                websiteButton.setEnabled(true);
            }

            @Override
            public void onSessionExpired(int code, int sub, String msg) {
                dialog.dismiss();
                // Both buttons stay disabled on this path.
                MainTabActivity.logout(activity);
            }
        });
    }

    public static void start(Context context, OrderReviewInfo info) {
        Intent intent = new Intent(context, OrderReviewActivity.class);
        intent.putExtra(EXTRA_ORDER_INFO, info);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_review);
        setTitle2("确认订单");
        Intent i = getIntent();
        if (i == null) {
            finish();
        } else {
            planDescView = (TextView) findViewById(R.id.plan_desc_label);
            periodView = (TextView) findViewById(R.id.usage_info_label);
            discountView = (TextView) findViewById(R.id.discount_label);
            totalPriceView = (TextView) findViewById(R.id.total_price_label);
            confirmButton = findViewById(R.id.button_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitOrder();
                }
            });
            websiteButton = findViewById(R.id.button_visit_website);
            websiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 进入官网
                    WebViewActivity.start(activity, "http://www.conference-vendor.example");
                }
            });
            orderInfo = i.getParcelableExtra(EXTRA_ORDER_INFO);
            String memInfo = String.format("%d人", orderInfo.memberCount);
            String desc;
            // Period 1 is yearly, 2 monthly, anything else daily
            if (orderInfo.period == 1) {
                desc = String.format("%s (￥%d/人·年)", memInfo, orderInfo.unitPrice);
                periodView.setText("一年");
            } else if (orderInfo.period == 2) {
                desc = String.format("%s (￥%d/人·月)", memInfo, orderInfo.unitPrice);
                periodView.setText("一个月");
            } else {
                desc = String.format("%s (￥%d/人·日)", memInfo, orderInfo.unitPrice);
                periodView.setText("一日");
            }
            planDescView.setText(desc);
            // The option name and fee are shown only when optionSelected is true, whatever the
            // other option fields hold.
            if (orderInfo.optionSelected) {
                discountView.setText(String.format("%s(￥%d)", orderInfo.optionName, orderInfo.optionFee));
            } else {
                discountView.setText("未选择");
            }
            // The total is shown as stored in the parcel and is not recomputed from unit price and
            // member count.
            totalPriceView.setText(String.format("￥%d", orderInfo.totalFee));
        }
    }
}
