package com.pridarix.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.PriceAdapter;
import com.pridarix.model.PriceItem2;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.PayFooterView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ContactUtil;
import com.pridarix.wxapi.WXPayEntryActivity;
import com.obvora.net.callback.RequestCallback;
import com.obvora.data.remote.session.SessionManager;
import com.obvora.log.Logger;
import com.tornado.util.DisplayUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业版 续购
 */
public class EnterpriseRenewActivity extends BaseActivity {

    private PriceAdapter priceAdapter;

    /**
     * 启动企业续购
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, EnterpriseRenewActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same parsing as the register screen. The first entry is preselected, an empty array only
     * redraws, and a parse error keeps the previous list and cache.
     */
    private void loadPrices(String data, boolean verified) {
        try {
            JSONArray prices = new JSONArray(data);
            ArrayList<PriceItem2> items = new ArrayList<PriceItem2>();
            for (int i = 0; i < prices.length(); i++) {
                items.add(new PriceItem2(prices.getJSONObject(i)));
            }

            this.priceAdapter.setItems(items);
            if (items.size() > 0) {
                priceAdapter.setSelected(0);
            } else {
                priceAdapter.notifyDataSetChanged();
            }

            // Only server replies are cached. The file is shared with EnterpriseRegisterActivity.
            if (verified) {
                SessionManager.getInstance().saveCache("enterprise_price.json", data);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * A plan must be selected; otherwise only a dialog is shown. Unlike the register screen, this
     * one stays open after payment starts.
     */
    private void submitRenewOrder() {
        PriceItem2 item = this.priceAdapter.getSelected();
        if (item == null) {
            new AlertDialog.Builder(activity).setTitle("提示").setMessage("请选择一种套餐").setPositiveButton(
                    "知道了", null).show();
        } else {
            final LoadingDialog dlg = new LoadingDialog(activity);
            dlg.show();

            SessionManager.getInstance().renewEnterprise(item.getId(),
                    SessionManager.getInstance().getAccount().getUserId(),
                    item.getType(),
                    new RequestCallback() {
                        @Override
                        public void onSuccess(String data) {
                            dlg.dismiss();

                            try {
                                JSONObject json = new JSONObject(data);
                                // "retcode" in the reply means no order was created, even though
                                // the request succeeded.
                                if (json.has("retcode")) {
                                    showToast("获取订单失败");
                                } else {
                                    WXPayEntryActivity.start(activity, json.toString());
                                }
                            } catch (Exception ex) {
                                Logger.error(ex);
                                showToast("获取订单失败");
                            }
                        }

                        @Override
                        public void onSessionExpired(int code, int err, String message) {
                            dlg.dismiss();
                            MainTabActivity.start(activity);
                        }

                        @Override
                        public void onFailure(int code, int err, String message) {
                            dlg.dismiss();
                            // Message with error code, for example "timeout(-1)".
                            showToast(String.format("%s(%d)", message, err));
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_renew);

        setHeaderTitle("选购套餐");

        // Header label built in code with 10dp horizontal and 4dp vertical padding, converted to
        // pixels for the device density.
        TextView textView = new TextView(this.activity);
        int paddingHorizontal = DisplayUtil.dp2px(this.activity, 10.0F);
        int paddingVertical = DisplayUtil.dp2px(this.activity, 4.0F);
        textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        textView.setText("请选择购买套餐");

        PayFooterView footerView = new PayFooterView(this.activity);
        footerView.setWeiXinPayListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRenewOrder();
            }
        });

        footerView.setQqOnlineListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactUtil.qqService(EnterpriseRenewActivity.this.activity);
            }
        });

        ListView priceListView = (ListView) this.findViewById(R.id.price_list_view);
        // The header and footer are not selectable, so only price rows reach the item click
        // listener.
        priceListView.addHeaderView(textView, null, false);
        priceListView.addFooterView(footerView, null, false);

        priceAdapter = new PriceAdapter(this.activity);
        priceListView.setAdapter(this.priceAdapter);

        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the header view
                priceAdapter.setSelected(position - 1);
            }
        });

        // Cached prices first, then the server list replaces them.
        String data = SessionManager.getInstance().loadCache("enterprise_price.json");
        if (!TextUtils.isEmpty(data)) {
            this.loadPrices(data, false);
        }

        SessionManager.getInstance().queryEnterprisePrices(new SimpleRequestCallback() {
            @Override
            public void onSuccess(String data) {
                loadPrices(data, true);
            }
        });
    }
}
