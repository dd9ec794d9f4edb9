/*
 * Shows the user's remaining line minutes, split into a monthly plan bar and a recharge bar, along
 * with membership status. A Balance may arrive as a Serializable extra and is shown at once in
 * onCreate. Every onStart then calls loadBalance, which requests the amount record from
 * SessionManager and replaces the balance on success. The loading flag keeps requests from
 * overlapping and is cleared in each overridden callback. refreshMembership switches the renew
 * button, plan bar and expiry text on the account's paid state.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.Balance;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.ItemProgressBar;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.io.Serializable;

import org.json.JSONObject;

public class VipDurationActivity extends BaseActivity implements View.OnClickListener {

    private ItemProgressBar benefitProgress;
    private ItemProgressBar rechargeProgress;
    private TextView durationTextView;
    /**
     * The latest balance shown; it comes from the intent extra and is replaced by each successful
     * network load.
     */
    private Balance balance;
    private TextView expireTextView;
    /**
     * Set while an amount request is in flight; onSuccess, onSessionExpired and onApiError each
     * reset it, so the next onStart can request again.
     */
    private boolean loading;
    private Button renewButton;

    public static void start(Context context, Balance balance){
        Intent intent = new Intent(context, VipDurationActivity.class);
        intent.putExtra("extra_balance", balance);
        context.startActivity(intent);
    }

    /**
     * A null balance leaves the views as they are, so whatever was last shown stays.
     */
    private void showBalance(Balance balance){
        if(balance != null){
            // Remaining minutes are shown as a plain integer, e.g. 125 becomes "125".
            durationTextView.setText(String.format("%d", balance.getRemainMinutes()));
            benefitProgress.setProgress(balance.getPlanRemaining(), balance.getMonthTotal());
            rechargeProgress.setProgress(balance.getRechargeRemaining(), balance.getRechargeTotal());
        }
    }

    private void loadBalance(){
        if(!loading){
            loading = true;
            String userId = SessionManager.getInstance().getUser().getUserId();
            SessionManager.getInstance().getAmountRecord(new SessionAwareCallback(){
                @Override
                public void onSuccess(String result) {
                    // Cleared before parsing, so a parse failure still lets the next onStart
                    // retry.
                    loading = false;
                    try{
                        JSONObject jsonObject = new JSONObject(result);
                        balance = new Balance(jsonObject);
                        showBalance(balance);
                    }
                    catch(Exception e){
                        CrashLogger.logException(e);
                    }
                }

                @Override
                public void onSessionExpired(int requestCode, int requestCode2, String requestTicket) {
                    loading = false;
                    // An expired session sends the user to the main tab screen.
                    MainTabActivity.start(activity);
                }

                @Override
                public void onApiError(int errorCode, int errorCode2, String errorMessage) {
                    loading = false;
                }
            });

            // Applies the membership state at once from the current user, then again after the
            // user refresh if the account is paid.
            refreshMembership();
            SessionManager.getInstance().getUser().refresh(new UserInfo.RefreshCallback() {
                @Override
                public void onComplete() {
                    if(SessionManager.getInstance().getUser().getAccount().isPaid())
                        refreshMembership();
                }
            });
        }
    }

    /**
     * Paid accounts see the monthly plan bar and an expiry line built from getExpireText. Unpaid
     * accounts have the bar hidden and the expiry text cleared, while the same button shows an
     * upgrade label.
     */
    private void refreshMembership(){
        if(SessionManager.getInstance().getUser().getAccount().isPaid()){
            renewButton.setText("延长会员期限");
            benefitProgress.setVisibility(View.VISIBLE);
            expireTextView.setText(String.format("会员套餐有效期至 %s", SessionManager.getInstance().getUser().getAccount().getExpireText()));
        }
        else{
            renewButton.setText("升级为会员");
            benefitProgress.setVisibility(View.GONE);
            expireTextView.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.renew_btn:
                // The renew button opens the VIP plan details (type 257), whatever the current
                // paid state.
                PlanDetailActivity.start(activity, 257);
                break;
            case R.id.buy_duration_btn:
                DurationShopActivity.start(activity);
                break;
            // Shows a fixed explanatory dialog with a worked example of how line minutes are
            // charged.
            case R.id.quetionBtn:
                (new AlertDialog.Builder(activity))
                        .setTitle("什么情况下扣除专线时长？")
                        .setMessage("以一个10人会议为例，发起人邀请9人参会，其中有7人使用会享APP/网页参会（含发起人），另外3人使用电话参会。会议持续了10分钟。本次会议实际只需扣除发起人专线时长 30 分钟。同等资费下（0.2元/分钟），比传统电话会议至少节省了 14元（等于7 x 10 x 0.2）。")
                        .setPositiveButton("知道了", null)
                        .show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_duration);
        setTitle2("专线时长");
        durationTextView = (TextView) findViewById(R.id.duration_textview);
        expireTextView = (TextView) findViewById(R.id.expire_textview);

        benefitProgress = (ItemProgressBar) findViewById(R.id.benyuetaocan_progressbar);
        benefitProgress.setTitle("本月套餐");

        rechargeProgress = (ItemProgressBar) findViewById(R.id.chongzhi_progressbar);
        rechargeProgress.setTitle("充值与赠送");

        findViewById(R.id.buy_duration_btn).setOnClickListener(this);
        renewButton = (Button) findViewById(R.id.renew_btn);
        renewButton.setOnClickListener(this);
        findViewById(R.id.quetionBtn).setOnClickListener(this);

        if(getIntent()!=null){
            Serializable serializable = getIntent().getSerializableExtra("extra_balance");
            // Only a Balance extra is shown; anything else leaves the views empty until
            // loadBalance succeeds.
            if(serializable != null && serializable instanceof Balance){
                balance = (Balance)serializable;
                showBalance(balance);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen reloads both the balance and the
        // membership state.
        loadBalance();
    }
}
