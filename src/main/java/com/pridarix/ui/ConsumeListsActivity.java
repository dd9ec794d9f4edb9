/*
 * Queries the signed-in user's consumption records for a chosen year and month and lists them
 * below a header that shows the total amount. The query button, and the empty view after an error,
 * both call onClick, which reads the spinners and calls loadConsumeRecords. The loading flag
 * allows one request at a time, and every callback clears it and re-enables the button. Nothing is
 * requested on entry, so the list stays empty until the first query.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.MemberListAdapter;
import com.pridarix.model.CallRecord;
import com.pridarix.ui.view.ConsumeSummaryView;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

public class ConsumeListsActivity extends BaseActivity implements View.OnClickListener {

    private Spinner yearSpinner, monthSpinner;
    private ConsumeSummaryView summaryView;
    private MemberListAdapter adapter;
    private TextView emptyText;
    private boolean loading = false;
    private View queryButton;

    private int selectedMonth() {
        // Spinner positions are zero-based, so position 0 is month 1; onCreate preselects the
        // current month because Calendar.MONTH is zero-based the same way.
        return monthSpinner.getSelectedItemPosition() + 1;
    }

    private int selectedYear() {
        // Position 1 maps to 2016 and every other position to 2015; onCreate selects position 1,
        // so the default year is 2016.
        return yearSpinner.getSelectedItemPosition() == 1 ? 2016 : 2015;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ConsumeListsActivity.class);
        context.startActivity(intent);
    }

    private void loadConsumeRecords(int year, int month) {
        // Taps while a request is pending are ignored, and the button is also disabled until a
        // callback re-enables it.
        if (loading) return;
        loading = true;
        queryButton.setEnabled(false);
        emptyText.setText(String.format("正在获取%d年%d月的消费记录...", year, month));
        // Removes the retry listener set after an error; only another error restores it.
        emptyText.setOnClickListener(null);
        // The user id from SessionManager is sent as the site id.
        String siteId = SessionManager.getInstance().getUser().getUserId();
        SessionManager.getInstance().getAccountCost(siteId, year, month, new SessionAwareCallback() {
            @Override
            public void onSuccess(String response) {
                loading = false;
                queryButton.setEnabled(true);
                emptyText.setText("无消费记录");
                showConsumeRecords(response);
            }

            @Override
            public void onApiError(int actionCode, int errorCode, String hint) {
                loading = false;
                queryButton.setEnabled(true);
                emptyText.setText("网络不给力，请点击重试");
                // A clickable empty text becomes a retry control, which goes through onClick and
                // uses the spinners' current values.
                emptyText.setOnClickListener(ConsumeListsActivity.this);
            }

            @Override
            public void onSessionExpired(int actionCode, int errorCode, String hint) {
                loading = false;
                queryButton.setEnabled(true);
                showToastMessage(hint);
                // An expired session shows the server's hint and logs out through MainTabActivity
                // instead of offering a retry.
                MainTabActivity.logout(activity);
            }
        });
    }

    private void showConsumeRecords(String response) {
        // Builds one CallRecord per array element and sums getAmount, so two records with amounts
        // 1.5 and 2.0 give a total of 3.5. If parsing fails partway, the records read so far are
        // still shown with their partial total; text that is not a JSON array shows an empty list
        // and a total of 0.
        ArrayList<CallRecord> consumes = new ArrayList<>();
        double totalConsume = 0;
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); ++i) {
                CallRecord consume = new CallRecord(jsonArray.optJSONObject(i));
                consumes.add(consume);
                totalConsume += consume.getAmount();
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

        summaryView.setTotalConsume(totalConsume);
        adapter.replaceItems(consumes);
    }

    @Override
    public void onClick(View v) {
        loadConsumeRecords(selectedYear(), selectedMonth());
    }

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_call_record_list);
        setTitle3(R.string.title_consumption_record);

        yearSpinner = (Spinner) findViewById(R.id.year_spinner);
        yearSpinner.setSelection(1);
        monthSpinner = (Spinner) findViewById(R.id.month_spinner);
        Calendar c = Calendar.getInstance();
        monthSpinner.setSelection(c.get(Calendar.MONTH));
        queryButton = findViewById(R.id.query_button);
        queryButton.setOnClickListener(this);

        // 显示记录
        summaryView = new ConsumeSummaryView(activity);
        ListView listView = (ListView) findViewById(R.id.consumption_list_view);
        emptyText = (TextView) findViewById(R.id.empty_view);
        listView.setEmptyView(emptyText);
        // Added as a header with isSelectable false, so it scrolls with the records and does not
        // respond to taps.
        listView.addHeaderView(summaryView, null, false);
        adapter = new MemberListAdapter(activity);
        listView.setAdapter(adapter);
    }
}
