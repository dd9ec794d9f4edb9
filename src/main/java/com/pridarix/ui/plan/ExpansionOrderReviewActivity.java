/*
 * Shows a confirmation screen for a meeting-room capacity expansion and submits that order for
 * payment. launch packs capacity and fee into the Intent, and onCreate reads them back, leaves at
 * once when either is zero, fills the two labels and wires the confirm button to submitOrder.
 * submitOrder locks the button, shows a loading dialog and asks
 * SessionManager.createExpansionOrder for an order. A reply without "retcode" goes as JSON text to
 * WXPayEntryActivity.launchPay and the screen finishes; any other outcome unlocks the button,
 * except an expired session, which goes to MainTabActivity.logout.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.wxapi.WXPayEntryActivity;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;
import com.obvora.model.conference.SessionManager;

import org.json.JSONObject;

public class ExpansionOrderReviewActivity extends BaseActivity {
    /**
     * Extra keys written only by launch and read only by onCreate; both sides must use these same
     * constants.
     */
    private static final String EXTRA_CAPACITY = "com.pridarix.ui.plan.ExpansionOrderReviewActivity.EXTRA_CAPACITY";
    private static final String EXTRA_FEE = "com.pridarix.ui.plan.ExpansionOrderReviewActivity.EXTRA_FEE";

    /**
     * Both are set once in onCreate and are nonzero whenever the confirm button is wired, because
     * a zero value finishes the activity first.
     */
    private int capacity;
    private int fee;
    /**
     * Disabled while a request is pending so a second tap cannot start a second order; each
     * failure path turns it back on.
     */
    private View submitButton;

    private void submitOrder() {
        submitButton.setEnabled(false);
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        SessionManager.getInstance().createExpansionOrder("扩容", fee, capacity, new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    // Only the presence of a "retcode" key counts, not its value; without it the
                    // whole object is treated as payment parameters.
                    if (response.has("retcode")) {
                        showToast("获取订单失败");
                        submitButton.setEnabled(true);
                    } else {
                        WXPayEntryActivity.launchPay(activity, response.toString());
                        finish();
                    }
                } catch (Exception e) {
                    // Catches malformed JSON and any exception thrown by launchPay, so the user
                    // can retry.
                    CrashLogger.logException(e);
                    showToast("获取订单格式错误");
                    submitButton.setEnabled(true);
                }
                // Runs after both branches, so the dialog is dismissed even when finish() has
                // already been called.
                dialog.dismiss();
            }

            @Override
            public void onApiError(int code, int sub, String msg) {
                dialog.dismiss();
                showToast(String.format("%s(%d)", msg, sub));
                submitButton.setEnabled(true);
            }

            @Override
            public void onSessionExpired(int code, int sub, String msg) {
                dialog.dismiss();
                // The button is left disabled here, unlike the other failure paths.
                MainTabActivity.logout(activity);
            }
        });
    }

    /**
     * fee is the total shown as "￥%d"; passing zero for either value makes onCreate reject the
     * launch.
     */
    public static void launch(Context context, int capacity, int fee) {
        Intent intent = new Intent(context, ExpansionOrderReviewActivity.class);
        intent.putExtra(EXTRA_CAPACITY, capacity);
        intent.putExtra(EXTRA_FEE, fee);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expansion_order_review);
        setTitle2("确认订单");
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            capacity = intent.getIntExtra(EXTRA_CAPACITY, 0);
            fee = intent.getIntExtra(EXTRA_FEE, 0);
            // A missing extra reads as 0, so absent and zero values are rejected alike; negative
            // values pass.
            if (capacity == 0 || fee == 0) {
                showToastMessage("参数错误");
                finish();
            } else {
                TextView capacityLabel = (TextView) findViewById(R.id.plan_desc_label);
                TextView totalPriceLabel = (TextView) findViewById(R.id.total_price_label);
                capacityLabel.setText(String.format("%d人", capacity));
                totalPriceLabel.setText(String.format("￥%d", fee));
                submitButton = findViewById(R.id.button_confirm);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitOrder();
                    }
                });
            }
        }
    }
}
