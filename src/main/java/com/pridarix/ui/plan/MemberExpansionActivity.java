/*
 * Lets the user choose how many seats to add to a meeting room, shows the new capacity and price,
 * and passes the choice to ExpansionOrderReviewActivity. onCreate reads the current room capacity
 * from the session user. It attaches a text watcher that recomputes the labels from unitPrice on
 * each edit, then loads the per-seat price twice: first VipDataCache's cached copy, then a fetch.
 * Each price load writes "2" into the input, which fires the watcher, so the labels always reflect
 * the latest price. A contact dialog offers QQ or phone support through ContactHelper.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.util.ContactHelper;
import com.pridarix.ui.plan.vip.VipDataCache;

import androidx.appcompat.app.AlertDialog;
import app.net.callback.ApiErrorCallback;
import app.notify.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvora.model.conference.SessionManager;

public class MemberExpansionActivity extends BaseActivity {

    private TextView currentCountView;
    private TextView unitPriceView;
    private TextView newTotalView;
    private TextView totalPriceView;
    private TextView rangeHintView;
    private EditText countInput;
    private int currentMembers;
    /**
     * Used until the cache or the fetch replaces it; the watcher and the submit handler read it
     * when they run, so a later price change affects the next edit or tap.
     */
    private int unitPrice = 6;

    /**
     * Item 0 opens QQ and item 1 calls the hotline; the cancel button only closes the dialog.
     */
    private void showContactDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("联系我们");
        builder.setItems(new String[]{ "QQ客服", "电话客服"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    ContactHelper.openQq(activity);
                } else if (i == 1) {
                    ContactHelper.callHotline(activity);
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MemberExpansionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_expansion);
        setTitle2("会议人数扩容");
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            currentCountView = (TextView) findViewById(R.id.current_count_label);
            unitPriceView = (TextView) findViewById(R.id.unit_price_label);
            newTotalView = (TextView) findViewById(R.id.new_total_label);
            totalPriceView = (TextView) findViewById(R.id.total_price_label);
            countInput = (EditText) findViewById(R.id.edit_text_count);
            rangeHintView = (TextView) findViewById(R.id.range_hint);
            findViewById(R.id.expansion_to_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showContactDialog();
                }
            });

            findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input is rejected; otherwise the fee is count × unitPrice, e.g. 5
                    // seats at 6 gives 30. A "0" passes here but the review screen rejects it.
                    String text = countInput.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        showToastMessage("请输入有效人数");
                        return;
                    }
                    ExpansionOrderReviewActivity.launch(activity, Integer.valueOf(text), Integer.valueOf(text) * unitPrice);
                }
            });
            // Read once; both the range hint and the watcher's new-total sum use this value.
            currentMembers = SessionManager.getInstance().getUser().getAccount().getRoomCapacity();
            currentCountView.setText(String.format("%d人", currentMembers));
            rangeHintView.setText(String.format("选择范围：1 ~ %d", currentMembers));
            countInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString();
                    // Empty or zero shows placeholders; otherwise input 3 with 10 current seats at
                    // 6 each shows "13人" and "18".
                    if (TextUtils.isEmpty(text) || Integer.valueOf(text) == 0)  {
                        totalPriceView.setText("--");
                        newTotalView.setText("请输入有效人数");
                    } else {
                        newTotalView.setText(String.format("%d人", Integer.valueOf(text) + currentMembers));
                        totalPriceView.setText(String.valueOf(Integer.valueOf(text) * unitPrice));
                    }
                }
            });
            // Show the cached price first, then refresh it from the server
            JSONObject data = VipDataCache.getCachedExpansionMembers();
            if (data != null)        {
                // optInt yields 0 when "unit" is missing, so the price becomes 0 in that case.
                unitPrice = data.optInt("unit");
                unitPriceView.setText(String.format("(￥%d/人)", unitPrice));
                // Setting the text fires the watcher, which fills the total labels with the cached
                // price.
                countInput.setText("2");
            }
            // The fetched price replaces the cached one; a parse failure is logged and the earlier
            // price stays in effect.
            VipDataCache.fetchExpansionMembers(new ApiErrorCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject pConfig = new JSONObject(result);
                        unitPrice = pConfig.optInt("unit");
                        unitPriceView.setText(String.format("(￥%d/人)", unitPrice));
                        // Replaces whatever the user typed with "2" once the server price arrives.
                        countInput.setText("2");
                    } catch (JSONException e) {
                        CrashLogger.logException(e);
                    }
                }
            });
        }
    }
}
