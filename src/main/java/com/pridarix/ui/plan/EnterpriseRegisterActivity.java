/*
 * Upgrades a user to the enterprise edition: the user enters a company name and a business licence
 * number, picks one enterprise product, and the resulting order is handed to WeChat pay. onCreate
 * builds a list whose header holds the two input fields and whose footer's WeChat button calls
 * submitOrder. The price list is filled first from the cached enterprise_price.json and then
 * replaced when getPlanFile returns, which also rewrites that cache. submitOrder validates the
 * inputs in a fixed order, reads the adapter's selected product and shows a loading dialog until
 * an order callback dismisses it.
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

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.SingleChoiceAdapter;
import com.pridarix.model.Product;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.PriceHeaderView;
import com.pridarix.ui.view.PayChannelView;
import com.pridarix.wxapi.WXPayEntryActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 升级企业版
 */
public class EnterpriseRegisterActivity extends BaseActivity {

    /**
     * The list header. The name and licence are read from it when the pay button is pressed.
     */
    private PriceHeaderView priceHeader;

    /**
     * The list footer that carries the WeChat pay button.
     */
    private PayChannelView weixinFooter;

    /**
     * Single-choice list of Product entries. Its selected item is the product that is ordered.
     */
    private SingleChoiceAdapter priceAdapter;

    /**
     * 启动企业注册界面
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, EnterpriseRegisterActivity.class);
        context.startActivity(intent);
    }

    /**
     * Checks stop at the first failure and show it in a dialog. For example, a 4-character name
     * fails the length check before the licence is examined. Lengths are Java string lengths, so
     * each Chinese character counts as one.
     */
    private void submitOrder(String name, String licence) {
        if (TextUtils.isEmpty(name)) {
            this.showMessage("企业名称不允许为空");
        } else if (name.length() < 5) {
            this.showMessage("企业名称至少5个字符");
        } else if (TextUtils.isEmpty(licence)) {
            this.showMessage("营业执照注册号不允许为空");
        } else if (licence.length() < 10) {
            this.showMessage("营业执照号至少10个字符");
        } else {
            Product item = this.priceAdapter.getSelectedItem();
            if (item == null) {
                this.showMessage("请选择一种企业套餐");
            } else {
                final LoadingDialog dlg = new LoadingDialog(this.activity);
                dlg.show();

                // Sends the name, licence, user id and the product's goods and price. Each
                // overridden callback dismisses the loading dialog before anything else.
                SessionManager.getInstance().createEnterpriseOrder(name, licence,
                        SessionManager.getInstance().getUser().getUserId(),
                        item.getGoods(),
                        item.getPrice(), new SessionAwareCallback() {

                            @Override
                            public void onSuccess(String data) {
                                dlg.dismiss();
                                try {
                                    JSONObject json = new JSONObject(data);
                                    // A reply containing retcode counts as a failed order. Any
                                    // other object is passed whole to the pay screen and this
                                    // screen finishes, so returning from payment does not show the
                                    // form again.
                                    if (json.has("retcode")) {
                                        showToast("获取订单失败");
                                    } else {
                                        WXPayEntryActivity.launchPay(EnterpriseRegisterActivity.this.activity, json.toString());
                                        finish();
                                    }
                                } catch (Exception ex) {
                                    CrashLogger.logException(ex);
                                    showToast("获取订单失败");
                                }
                            }

                            @Override
                            public void onApiError(int code, int err, String message) {
                                dlg.dismiss();
                                // Shows the server message with its error number appended; for
                                // example, err 5 gives "message(5)".
                                showToast(String.format("%s(%d)", message, err));
                            }

                            @Override
                            public void onSessionExpired(int code, int err, String message) {
                                dlg.dismiss();
                                MainTabActivity.start(activity);
                            }
                        });
            }
        }
    }

    /**
     * Turns each element of a JSON array into a Product and replaces the adapter's contents,
     * selecting the first entry when there is one; an empty array only notifies the adapter. Only
     * network data (verified true) is written to the cache, so cached data is not written back
     * onto itself. Parse errors happen before the adapter is touched, so they are logged and leave
     * the current list as it was.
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
     * Used for the validation prompts. The single confirm button has no action beyond closing the
     * dialog.
     */
    private void showMessage(String tip) {
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(tip).setPositiveButton("确认", null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_enterprise_register);

        setTitle2("升级企业版");

        ListView priceListView = (ListView) this.findViewById(R.id.price_list_view);
        this.priceHeader = new PriceHeaderView(this.activity);
        // A non-selectable header does not respond to list item clicks, while its input fields
        // still work.
        priceListView.addHeaderView(priceHeader, null, false);
        this.weixinFooter = new PayChannelView(this.activity);
        // Name and licence are read at click time, so the values typed last are the ones
        // validated.
        this.weixinFooter.setWeiXinPayListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = priceHeader.getName();
                String licence = priceHeader.getLicence();

                submitOrder(name, licence);
            }
        });
        priceListView.addFooterView(this.weixinFooter, null, false);
        priceAdapter = new SingleChoiceAdapter(this.activity);
        priceListView.setAdapter(this.priceAdapter);

        // The header occupies list position 0, so tapping list position 1 selects adapter index 0.
        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the header view
                priceAdapter.setSelectedPosition(position - 1);
            }
        });

        // Cached prices appear at once. The network result may replace them shortly after, which
        // resets the selection to the first product.
        String data = SessionManager.getInstance().readValue("enterprise_price.json");
        if (!TextUtils.isEmpty(data)) {
            this.loadPrices(data, false);
        }

        // Only onSuccess is overridden. Its data is both shown and saved to the cache.
        SessionManager.getInstance().getPlanFile("enterprise_price.json", new NoOpCallback() {
            @Override
            public void onSuccess(String data) {
                loadPrices(data, true);
            }
        });
    }
}
