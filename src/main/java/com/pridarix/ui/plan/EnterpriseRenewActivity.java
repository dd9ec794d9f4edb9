/*
 * Lets an enterprise user pick one product from the enterprise price list and pay for it with a
 * WeChat app order; the same footer offers a QQ contact shortcut. onCreate builds the list with a
 * padded text header and a PayChannelView footer, then fills it from the cached
 * enterprise_price.json and again from getPlanFile, which rewrites that cache. The WeChat button
 * calls submitRenewOrder, which reads the adapter's selection and keeps a loading dialog up until
 * an order callback runs. EnterpriseRegisterActivity reads and writes the same cache key, so a
 * fetch on either screen updates the list the other one shows first.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.SingleChoiceAdapter;
import com.pridarix.model.Product;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.PayChannelView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ContactHelper;
import com.pridarix.wxapi.WXPayEntryActivity;
import com.obvora.model.conference.SessionManager;

import app.logging.DensityUtils;
import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业版 续购
 */
public class EnterpriseRenewActivity extends BaseActivity {

    /**
     * Single-choice product list. The selected Product supplies the price and goods for the order.
     */
    private SingleChoiceAdapter priceAdapter;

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
     * Each array element becomes a Product, and the first one is selected when the list is not
     * empty. Only network data (verified true) overwrites the shared cache. Parse exceptions
     * happen before the adapter changes and are only logged.
     */
    private void loadPrices(String data, boolean verified) {
        try {
            JSONArray prices = new JSONArray(data);
            ArrayList<Product> items = new ArrayList<Product>();
            for (int i = 0; i < prices.length(); i++) {
                items.add(new Product(prices.getJSONObject(i)));
            }

            this.priceAdapter.replaceItems(items);
            if (items.size() > 0) {
                priceAdapter.setSelectedPosition(0);
            } else {
                priceAdapter.notifyDataSetChanged();
            }

            if (verified) {
                SessionManager.getInstance().writeValue("enterprise_price.json", data);
            }
        } catch (Exception ex) {
            CrashLogger.logException(ex);
        }
    }

    /**
     * There are no text inputs here; the only check is that a product is selected.
     * createWxAppOrder takes price, user id and goods, in that order.
     */
    private void submitRenewOrder() {
        Product item = this.priceAdapter.getSelectedItem();
        if (item == null) {
            new AlertDialog.Builder(activity).setTitle("提示").setMessage("请选择一种套餐").setPositiveButton(
                    "知道了", null).show();
        } else {
            final LoadingDialog dlg = new LoadingDialog(activity);
            dlg.show();

            SessionManager.getInstance().createWxAppOrder(item.getPrice(),
                    SessionManager.getInstance().getUser().getUserId(),
                    item.getGoods(),
                    new SessionAwareCallback() {
                        @Override
                        public void onSuccess(String data) {
                            dlg.dismiss();

                            try {
                                JSONObject json = new JSONObject(data);
                                // A retcode field marks a failed order; otherwise the whole object
                                // goes to the pay screen. Unlike the register screen, this screen
                                // stays open, so the user comes back to it after paying.
                                if (json.has("retcode")) {
                                    showToast("获取订单失败");
                                } else {
                                    WXPayEntryActivity.launchPay(activity, json.toString());
                                }
                            } catch (Exception ex) {
                                CrashLogger.logException(ex);
                                showToast("获取订单失败");
                            }
                        }

                        @Override
                        public void onSessionExpired(int code, int err, String message) {
                            // An expired session dismisses the dialog and sends the user to the
                            // main tab screen.
                            dlg.dismiss();
                            MainTabActivity.start(activity);
                        }

                        @Override
                        public void onApiError(int code, int err, String message) {
                            dlg.dismiss();
                            // Shows the server message with the error number in parentheses.
                            showToast(String.format("%s(%d)", message, err));
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_renew);

        setTitle2("选购套餐");

        // The header is a plain TextView built in code. Its padding of 10dp horizontally and 4dp
        // vertically is converted to pixels, so it scales with screen density.
        TextView textView = new TextView(this.activity);
        int paddingHorizontal = DensityUtils.dpToPx(this.activity, 10.0F);
        int paddingVertical = DensityUtils.dpToPx(this.activity, 4.0F);
        textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        textView.setText("请选择购买套餐");

        PayChannelView footerView = new PayChannelView(this.activity);
        footerView.setWeiXinPayListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRenewOrder();
            }
        });

        // The QQ button in the footer opens QQ contact directly, without a dialog.
        footerView.setQqOnlineListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactHelper.openQq(EnterpriseRenewActivity.this.activity);
            }
        });

        ListView priceListView = (ListView) this.findViewById(R.id.price_list_view);
        // Header and footer are added before setAdapter and are non-selectable, so the first
        // product sits at list position 1.
        priceListView.addHeaderView(textView, null, false);
        priceListView.addFooterView(footerView, null, false);

        priceAdapter = new SingleChoiceAdapter(this.activity);
        priceListView.setAdapter(this.priceAdapter);

        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the header view
                priceAdapter.setSelectedPosition(position - 1);
            }
        });

        // Cached prices show immediately. The fetched list replaces them and resets the selection
        // to the first product.
        String data = SessionManager.getInstance().readValue("enterprise_price.json");
        if (!TextUtils.isEmpty(data)) {
            this.loadPrices(data, false);
        }

        SessionManager.getInstance().getPlanFile("enterprise_price.json", new NoOpCallback() {
            @Override
            public void onSuccess(String data) {
                loadPrices(data, true);
            }
        });
    }
}
