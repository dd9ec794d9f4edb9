/*
 * Shows the three plan tiers, the user's current identity and remaining minutes, and sends taps to
 * plan details, the enterprise tips screen, common questions or the contact options. Tier titles
 * and subtitles come from a JSON plan file chosen in onCreate by whether the account is paid. The
 * cached copy is applied first, then planCallback applies the fetched copy and saves it under
 * planFileName, so planFileName is set before either is applied. Each onStart refreshes the user
 * to update the identity text, and fetches the amount record for the remaining-minutes label.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.Balance;
import com.pridarix.ui.view.PlanView;
import com.pridarix.util.ContactHelper;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主要套餐集合
 */
public class MainPlanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the tier label chosen by refreshIdentity.
     */
    private TextView identityTextView;

    private TextView summaryTextView;

    /**
     * Updated with the remaining minutes on each successful amount fetch in onStart.
     */
    private TextView remainTextView;

    private PlanView freePlanView;

    private PlanView vipPlanView;

    private PlanView enterprisePlanView;

    /**
     * Cache key for the plan data, chosen in onCreate from isPaid. It is null until then, and
     * applyPlans saves verified data under it.
     */
    private String planFileName = null;

    /**
     * Shared by both getPlanFile branches. It applies fetched data with verified true, so that
     * data is also cached.
     */
    private SessionAwareCallback planCallback = new NoOpCallback() {
        @Override
        public void onSuccess(String data) {
            applyPlans(data, true);
        }
    };

    /**
     * 启动主要套餐集合
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainPlanActivity.class);
        context.startActivity(intent);
    }

    /**
     * Needs at least three array entries, mapped by index: 0 to free, 1 to vip, 2 to enterprise. A
     * shorter array changes nothing and is not cached. A missing title or summary key gives an
     * empty string. A non-object entry makes optJSONObject return null, and the exception that
     * follows is logged, leaving earlier cards already updated and the data uncached.
     */
    private void applyPlans(String data, boolean verified) {
        try {
            JSONArray array = new JSONArray(data);
            if (array.length() >= 3) {
                this.freePlanView.setTitle(array.optJSONObject(0).optString("title"));
                this.freePlanView.setSubtitle(array.optJSONObject(0).optString("summary"));
                this.vipPlanView.setTitle(array.optJSONObject(1).optString("title"));
                this.vipPlanView.setSubtitle(array.optJSONObject(1).optString("summary"));
                this.enterprisePlanView.setTitle(array.optJSONObject(2).optString("title"));
                this.enterprisePlanView.setSubtitle(array.optJSONObject(2).optString("summary"));

                if (verified) {
                    SessionManager.getInstance().writeValue(this.planFileName, data);
                }
            }
        } catch (Exception ex) {
            CrashLogger.logException(ex);
        }
    }

    /**
     * Organization membership takes precedence over paid status, so a paid account with an
     * organization shows the enterprise label. Only the free tier shows a fixed summary instead of
     * an expiry date. Any exception is logged, and the previous text stays.
     */
    private void refreshIdentity() {
        try {
            if (SessionManager.getInstance().getUser().getAccount().hasOrganization()) {
                identityTextView.setText("企业版");
                summaryTextView.setText(String.format("有效期至 %s",
                        SessionManager.getInstance().getUser().getAccount().getExpireText()));
            } else if (SessionManager.getInstance().getUser().getAccount().isPaid()) {
                identityTextView.setText("会员版");
                summaryTextView.setText(String.format("有效期至 %s",
                        SessionManager.getInstance().getUser().getAccount().getExpireText()));
            } else {
                identityTextView.setText("体验版");
                summaryTextView.setText("网络通话永久免费");
            }
        } catch (Exception ex) {
            CrashLogger.logException(ex);
        }
    }

    /**
     * A paid account without an organization goes to VipSwitchEnterpriseTipsActivity first.
     * Everyone else, including free users and organization members, opens plan details with code
     * 258.
     */
    private void onEnterpriseClick() {
        if (SessionManager.getInstance().getUser().getAccount().isPaid() && !SessionManager.getInstance().getUser().getAccount().hasOrganization()) {
            VipSwitchEnterpriseTipsActivity.start(activity);
        } else {
            PlanDetailActivity.start(this.activity, 258);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.free_plan_view:
                // Each tier passes its own integer code to PlanDetailActivity: 256 here, 257 for
                // vip, and 258 through onEnterpriseClick.
                PlanDetailActivity.start(this.activity, 256);
                break;

            case R.id.vip_plan_view:
                PlanDetailActivity.start(this.activity, 257);
                break;

            case R.id.enterprise_plan_view:
                this.onEnterpriseClick();
                break;

            case R.id.common_question_btn:
                CommonQuestionActivity.start(this.activity);
                break;

            case R.id.contacts_us_view:
                // Item index 0 opens QQ and index 1 dials the hotline. Cancel only closes the
                // dialog.
                new AlertDialog.Builder(activity).setTitle("联系我们").setItems(
                        new String[]{"QQ客服", "电话客服"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ContactHelper.openQq(activity);
                        } else if (which == 1) {
                            ContactHelper.callHotline(activity);
                        }
                    }
                }).setNegativeButton("取消", null).show();
                break;

            case R.id.back_imgbtn:
                // The layout's back button behaves like the system back key.
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_plan);

        this.identityTextView = (TextView) this.findViewById(R.id.identity_textview);
        this.summaryTextView = (TextView) this.findViewById(R.id.summary_txtview);

        this.remainTextView = (TextView) this.findViewById(R.id.remain_duration_view);
        this.freePlanView = (PlanView) this.findViewById(R.id.free_plan_view);
        this.freePlanView.setIcon(R.drawable.ic_plan_free);
        // Each tier card gets its own icon and title colour. The default titles set below are
        // replaced once plan data with three entries is applied.
        this.freePlanView.setTitleColor(Color.parseColor("#787878"));
        this.freePlanView.setOnClickListener(this);

        this.vipPlanView = (PlanView) this.findViewById(R.id.vip_plan_view);
        this.vipPlanView.setIcon(R.drawable.ic_plan_vip);
        this.vipPlanView.setTitleColor(Color.parseColor("#BD100C"));
        this.vipPlanView.setOnClickListener(this);

        this.enterprisePlanView = (PlanView) this.findViewById(R.id.enterprise_plan_view);
        this.enterprisePlanView.setIcon(R.drawable.ic_plan_enterprise);
        this.enterprisePlanView.setTitleColor(Color.parseColor("#61ABFF"));
        this.enterprisePlanView.setOnClickListener(this);

        this.findViewById(R.id.common_question_btn).setOnClickListener(this);
        this.findViewById(R.id.contacts_us_view).setOnClickListener(this);
        this.findViewById(R.id.back_imgbtn).setOnClickListener(this);

        this.freePlanView.setTitle("体验版");
        this.vipPlanView.setTitle("会员版");
        this.enterprisePlanView.setTitle("企业版");

        // Uses the cached account. onStart refreshes the user and calls this again.
        this.refreshIdentity();

        // Paid accounts use main_plan_for_vip.json and others use main_plan.json. The fetch below
        // picks the file with the same test.
        this.planFileName = (SessionManager.getInstance().getUser().getAccount().isPaid() ? "main_plan_for_vip.json" : "main_plan.json");

        String data = SessionManager.getInstance().readValue(this.planFileName);
        if (!TextUtils.isEmpty(data)) {
            this.applyPlans(data, false);
        }

        if (SessionManager.getInstance().getUser().getAccount().isPaid()) {
            SessionManager.getInstance().getPlanFile("main_plan_for_vip.json", this.planCallback);
        } else {
            SessionManager.getInstance().getPlanFile("main_plan.json", planCallback);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the identity text follows a purchase made on a screen opened
        // from here.
        SessionManager.getInstance().getUser().refresh(new UserInfo.RefreshCallback() {
            @Override
            public void onComplete() {
                refreshIdentity();
            }
        });

        // Only success is handled. Session expiry and API errors leave the label unchanged, and
        // nothing redirects.
        SessionManager.getInstance().getAmountRecord(new SessionAwareCallback() {
            @Override
            public void onSuccess(String payload) {
                try {
                    JSONObject json = new JSONObject(payload);
                    Balance balance = new Balance(json);
                    // The remaining minutes are boxed for the %d format; for example, 125 shows as
                    // "125 分钟".
                    remainTextView.setText(String.format("%d 分钟",Integer.valueOf(balance.getRemainMinutes())));
                } catch (Exception ex) {
                    CrashLogger.logException(ex);
                }
            }

            @Override
            public void onSessionExpired(int code, int err, String message) {
            }

            @Override
            public void onApiError(int code, int err, String message) {
            }
        });
    }
}
