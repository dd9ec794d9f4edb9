/*
 * Shows the enterprise balance and expiry date, and links to renewal, buying extra duration and
 * customer contact. onCreate fills in the organization name, the expiry text and the control
 * panel's visibility from the cached account in SessionManager. Each onStart then calls
 * loadDuration, which fetches the amount record into the two progress bars and refreshes the user
 * so that the expiry text and the panel visibility are set again. The requesting flag is shared
 * with the amount-record callbacks. While a fetch is pending, a later onStart skips both the fetch
 * and the user refresh.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.Balance;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.ItemProgressBar;
import com.pridarix.util.ContactHelper;
import com.obvora.model.AccountInfo;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import org.json.JSONObject;

/**
 * 企业版套餐以及充值服务
 */
public class EnterpriseDurationActivity extends BaseActivity implements View.OnClickListener {

    private TextView nameTextView;

    private TextView expireTextView;

    /**
     * Shows used against total for the current month's plan, as set by applyBalance.
     */
    private ItemProgressBar monthPlanBar;

    /**
     * Shows used against total for recharged and gifted amounts.
     */
    private ItemProgressBar rechargeBar;

    /**
     * Hidden for organization members who are not the organization admin. Shown for admins and for
     * accounts with no organization.
     */
    private View controlLayout;

    /**
     * True from the start of an amount-record fetch until one of its three overridden callbacks
     * runs. While it is true, loadDuration does nothing.
     */
    private boolean requesting;

    /**
     * 跳转到套餐以及充值服务
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, EnterpriseDurationActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs only after a successful fetch and parse, so after a failure both bars keep their
     * previous values.
     */
    private void applyBalance(Balance balance) {
        this.monthPlanBar.setProgress(balance.getMonthUsed(), balance.getMonthTotal());
        this.rechargeBar.setProgress(balance.getRechargeUsed(), balance.getRechargeTotal());
    }

    private void loadDuration() {
        if (!this.requesting) {
            this.requesting = true;
            // Each overridden callback clears requesting first, so a failed or expired request
            // does not block the fetch on the next onStart.
            SessionManager.getInstance().getAmountRecord(new SessionAwareCallback() {
                @Override
                public void onSuccess(String data) {
                    EnterpriseDurationActivity.this.requesting = false;
                    // A parse failure is only logged, and the bars stay unchanged.
                    try {
                        JSONObject json = new JSONObject(data);
                        Balance balance = new Balance(json);
                        applyBalance(balance);
                    } catch (Exception ex) {
                        CrashLogger.logException(ex);
                    }
                }

                @Override
                public void onApiError(int code, int err, String message) {
                    EnterpriseDurationActivity.this.requesting = false;
                }

                @Override
                public void onSessionExpired(int code, int err, String message) {
                    EnterpriseDurationActivity.this.requesting = false;
                    // An expired session sends the user to the main tab screen and does not retry.
                    MainTabActivity.start(activity);
                }
            });

            // Runs alongside the amount fetch and does not touch requesting. It reads the account
            // again after the refresh, so returning from a purchase screen (which triggers
            // onStart) updates the expiry text.
            SessionManager.getInstance().getUser().refresh(new UserInfo.RefreshCallback() {
                @Override
                public void onComplete() {
                    {
                        expireTextView.setText(String.format("套餐有效期至 %s",
                                SessionManager.getInstance().getUser().getAccount().getExpireText()));
                        // Same rule as in onCreate: GONE only when hasOrganization is true and
                        // isOrgAdmin is false. For example, an organization admin still sees the
                        // panel.
                        controlLayout.setVisibility(SessionManager.getInstance().getUser().getAccount().hasOrganization() && !SessionManager.getInstance().getUser().getAccount().isOrgAdmin() ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.renew_btn:
                EnterpriseRenewActivity.start(this.activity);
                break;

            case R.id.buy_duration_btn:
                DurationShopActivity.start(this.activity);
                break;

            case R.id.contact_us_btn:
                // Item index 0 opens QQ and index 1 dials the hotline. The cancel button has no
                // listener, so it only closes the dialog.
                new AlertDialog.Builder(this.activity).setTitle("联系我们").setItems(
                        new String[]{"QQ客服", "电话客服"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ContactHelper.openQq(EnterpriseDurationActivity.this.activity);
                        } else if (which == 1) {
                            ContactHelper.callHotline(EnterpriseDurationActivity.this.activity);
                        }
                    }
                }).setNegativeButton("取消", null).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_duration);

        this.setTitle2("续费与充值");

        this.nameTextView = (TextView) this.findViewById(R.id.name_textview);
        this.expireTextView = (TextView) this.findViewById(R.id.expire_textview);
        this.monthPlanBar = (ItemProgressBar) this.findViewById(R.id.benyuetaocan_progressbar);
        this.monthPlanBar.setTitle("本月套餐");
        this.rechargeBar = (ItemProgressBar) this.findViewById(R.id.chongzhi_progressbar);
        this.rechargeBar.setTitle("充值与赠送");


        this.findViewById(R.id.renew_btn).setOnClickListener(this);
        this.findViewById(R.id.buy_duration_btn).setOnClickListener(this);
        this.findViewById(R.id.contact_us_btn).setOnClickListener(this);

        // The cached account gives values immediately. onStart later replaces the expiry text, but
        // the organization name is set only here.
        AccountInfo duration = SessionManager.getInstance().getUser().getAccount();
        this.nameTextView.setText(duration.getOrganizationName());
        this.expireTextView.setText(String.format("套餐有效期至 %s", duration.getExpireText()));

        this.controlLayout = this.findViewById(R.id.control_layout);
        this.controlLayout.setVisibility(SessionManager.getInstance().getUser().getAccount().hasOrganization() && !SessionManager.getInstance().getUser().getAccount().isOrgAdmin() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to this screen, so balances are fetched again after the renew or
        // shop screens close.
        this.loadDuration();
    }
}
