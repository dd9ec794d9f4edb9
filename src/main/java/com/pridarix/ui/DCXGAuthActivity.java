/*
 * Runs an integration sign-in and reports the outcome to the launching screen through setResult
 * codes, with a readable reason extra on some failure paths. onCreate checks, in order: the
 * intent, the platform version, the "supportIntegration" meta-data flag, the four required extras,
 * that both JSON tokens parse, and that no conference screen is alive. If the incoming uid already
 * matches the session user, it opens the main tab at once. Otherwise it starts ForceOfflineService
 * and waits for its completion broadcast. The receiver then logs in through SessionManager, stores
 * the dcxg token and finishes through finishHandler.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.pridarix.R;
import com.pridarix.service.ForceOfflineService;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ActivityStack;
import com.obvora.model.AuthRequest2;
import com.obvora.model.DcxgUser;
import com.obvora.model.conference.SessionManager;

import app.logging.LogUtils;
import app.logging.SystemUtils;
import app.net.callback.SimpleResultCallback;
import app.prefs.AccountStore;

import org.json.JSONObject;

public class DCXGAuthActivity extends AppCompatActivity {

    /**
     * Result codes returned through setResult to the caller of start(), which launches this screen
     * with request code 0x100.
     */
    private final int resultOk = 0x2100;//正常返回
    private final int resultFailed = 0x2200;//数据传输有错
    private final int resultConferenceBusy = 0x2300;//当前正在会议中
    private final int resultVersionTooLow = 0x2400;//系统版本过低或不支持集成
    private final int resultUnused = 0x2500;// 预留
    /**
     * Key of the string extra that carries a failure reason. Only some failures attach it; the
     * results set on the early exits below carry no intent.
     */
    private final String errReasonExtraKey = "result_extra_err_reason";

    /**
     * The what value finishHandler reacts to; the login success path posts it.
     */
    private final int finishMessage = 0x300;
    private Activity activity;
    private String phone;
    private DcxgUser dcxgUser;
    private AuthRequest2 hxUser;
    private SessionManager sessionStore;

    protected String tag = getClass().getSimpleName();

    protected void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        LogUtils.logInfo(tag, "showToast:" + s);
    }

    /**
     * Created on the main thread during activity construction, so handleMessage runs on the main
     * thread. On finishMessage it opens the main tab as a new task, returns resultOk and closes
     * this screen.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == finishMessage) {
                MainTabActivity.startNewTask(getApplication());
                activity.setResult(resultOk);
                finish();
            }
        }
    };

    private BroadcastReceiver forceOfflineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.pridarix.service.ACTION_FORCE_OFFLINE_COMPLETE", intent.getAction())) {
                final long start_t = System.currentTimeMillis();
                // Relies on phone and hxUser being assigned in onCreate before the force-offline
                // service was started.
                SessionManager.getInstance().loginByUser(phone, hxUser, new SimpleResultCallback() {
                    @Override
                    public void onComplete() {
                        // sessionStore is the same SessionManager singleton; the parsed dcxgUser
                        // is saved back as JSON under "dcxg_token".
                        sessionStore.writeValue("dcxg_token", dcxgUser.toJsonString());
                        long time = System.currentTimeMillis() - start_t;
                        // Keeps this screen up for a minimum time. A 300 ms login posts the finish
                        // 1000 ms later, about 1.3 s in all; a 1500 ms login finishes immediately.
                        // The delay is always a full second, not the remainder.
                        if (time < 1000) {
                            finishHandler.sendEmptyMessageDelayed(finishMessage, 1000);
                        } else {
                            finishHandler.sendEmptyMessage(finishMessage);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, int errorSubCode, String desc) {
                        // Clears the stored session, then returns resultFailed with a reason such
                        // as "desc[401,2]" for error code 401 and sub-code 2.
                        AccountStore.clearSession(activity);
                        Intent result_intent = new Intent();
                        result_intent.putExtra(errReasonExtraKey, desc + "[" + errorCode + "," + errorSubCode + "]");
                        activity.setResult(resultFailed, result_intent);
                        finish();
                    }
                });
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dcxgauth);
        activity = this;
        sessionStore = SessionManager.getInstance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pridarix.service.ACTION_FORCE_OFFLINE_COMPLETE");
        // Registered before any early return, so onDestroy can always unregister it, whichever
        // path finishes the activity.
        registerReceiver(forceOfflineReceiver, intentFilter);

        Intent intent = getIntent();
        if (intent == null) {
            setResult(resultFailed);
            finish();
            return;
        }

        // Rejects API levels below ICE_CREAM_SANDWICH (14) with resultVersionTooLow and a reason
        // extra.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > Build.VERSION.SDK_INT) {
            Intent result_intent = new Intent();
            result_intent.putExtra(errReasonExtraKey, "系统版本不能小于4.0");
            setResult(resultVersionTooLow, result_intent);
            finish();
            return;
        }
        // The meta-data value must equal "integration". A missing key yields the null default,
        // which fails this check and returns resultVersionTooLow with no reason.
        if (!TextUtils.equals(SystemUtils.getMetaDataOrDefault(this, getPackageName(), "supportIntegration", null), "integration")) {
            setResult(resultVersionTooLow);
            finish();
            return;
        }

        String dcxgTokenStr = intent.getStringExtra("extra_dcxg_token");
        String hxTokenStr = intent.getStringExtra("extra_hx_token");
        String company = intent.getStringExtra("extra_company_name");
        phone = intent.getStringExtra("extra_phone");
        // All four extras are required; a missing or empty one returns resultFailed with no reason
        // extra.
        if (TextUtils.isEmpty(dcxgTokenStr) || TextUtils.isEmpty(hxTokenStr) || TextUtils.isEmpty(company) || TextUtils.isEmpty(phone)) {
            setResult(resultFailed);
            finish();
            return;
        }

        // Any exception from parsing either token, such as malformed JSON, ends with resultFailed
        // and a reason.
        try {
            dcxgUser = DcxgUser.fromJson(new JSONObject(dcxgTokenStr));
            hxUser = AuthRequest2.fromJson(new JSONObject(hxTokenStr));
        } catch (Exception e) {
            LogUtils.logException(e);
            Intent result_intent = new Intent();
            result_intent.putExtra(errReasonExtraKey, "数据传输有误");
            setResult(resultFailed, result_intent);
            finish();
            return;
        }
        // A live conference screen blocks the switch and returns resultConferenceBusy.
        if (ActivityStack.isActivityAlive(ConferenceMainTabActivity.class)) {
            showToast("当前在会议中");
            Intent result_intent = new Intent();
            result_intent.putExtra(errReasonExtraKey, "当前有一个会议正在进行");
            setResult(resultConferenceBusy, result_intent);
            finish();
            return;
        }

        // Same uid as the signed-in user means no re-login is needed. Any other uid forces the
        // current session offline first, and the broadcast receiver continues from there.
        if (TextUtils.equals(hxUser.getUid(), SessionManager.getInstance().getUser().getUserId())) {
            MainTabActivity.startNewTask(getApplication());
            setResult(resultOk);
            finish();
        } else {
            ForceOfflineService.start(getApplication());
        }
    }

    /**
     * An empty body makes the back key do nothing while this screen is shown.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Serializes both models to JSON strings, which onCreate parses back. The caller receives one
     * of the result codes above in onActivityResult for request 0x100.
     */
    public static void start(Activity calling, DcxgUser dcxgUser, AuthRequest2 hxUser, String company, String phone) {
        Intent DCXGAuthIntent = new Intent(calling, DCXGAuthActivity.class);
        DCXGAuthIntent.putExtra("extra_dcxg_token", dcxgUser.toJsonString());
        DCXGAuthIntent.putExtra("extra_hx_token", hxUser.toJsonString());
        DCXGAuthIntent.putExtra("extra_company_name", company);
        DCXGAuthIntent.putExtra("extra_phone", phone);
        calling.startActivityForResult(DCXGAuthIntent, 0x100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(forceOfflineReceiver);
    }
}
