/*
 * Lists the current user's recharge records, fetched by the user's mobile number on every start
 * and shown in reverse server order. The list's empty view doubles as a status line: it shows
 * loading text, a no-records message or a tap-to-retry prompt after an API error, and it is
 * clickable only in that last case. A loading flag keeps overlapping starts and retries from
 * sending a second request.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.TextItemAdapter;
import com.pridarix.model.TimeFee;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 充值记录界面
 */
public class RechargeListsActivity extends BaseActivity implements View.OnClickListener {
    private TextView emptyView;
    private TextItemAdapter rechargeAdapter;

    /**
     * True while a request is in flight; each callback branch clears it so later loads can run.
     */
    private boolean loading = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, RechargeListsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_empty_view) {
            // Reached only after an API error, the one case where the empty view gets this
            // listener.
            loadRecords();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reacharge_lists);
        setTitle3(R.string.reacharge_lists);

        ListView listView = (ListView) findViewById(R.id.listview);
        emptyView = (TextView) findViewById(R.id.id_empty_view);
        listView.setEmptyView(emptyView);
        rechargeAdapter = new TextItemAdapter(activity);
        listView.setAdapter(rechargeAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadRecords();
    }

    private void showRecords(String jsonResult) {
        ArrayList<TimeFee> feeArrayList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            // A missing "records" array leaves the list empty instead of failing.
            JSONArray array = jsonObject.optJSONArray("records");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    TimeFee item = new TimeFee(json);
                    feeArrayList.add(item);
                }
            }
        } catch (Exception e) {
            // A failure partway through is logged, and the records parsed so far are still shown.
            CrashLogger.logException(e);
        }

        if (feeArrayList.size() == 0) {
            emptyView.setText("您没有充值记录");
        } else {
            // Server order is reversed for display: records A, B, C are listed as C, B, A.
            Collections.reverse(feeArrayList);
        }
        rechargeAdapter.replaceItems(feeArrayList);
    }

    private void loadRecords() {
        if (loading) return;
        loading = true;
        emptyView.setText("正在获取数据...");
        // The listener is removed, so taps during loading do nothing.
        emptyView.setOnClickListener(null);

        String phone = SessionManager.getInstance().getUser().getMobile();
        SessionManager.getInstance().getAccountRecharge(phone, new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                loading = false;
                showRecords(result);
                emptyView.setOnClickListener(null);
            }

            @Override
            public void onApiError(int i, int i1, String s) {
                loading = false;
                emptyView.setText("网络不给力，点击重试");
                // Only this branch makes the empty view a retry button.
                emptyView.setOnClickListener(RechargeListsActivity.this);
            }

            @Override
            public void onSessionExpired(int i, int i1, String s) {
                loading = false;
                showToastMessage(s);
                // An expired session shows the server message and logs the user out instead of
                // offering a retry.
                MainTabActivity.logout(activity);
            }
        });
    }
}
