/*
 * Lets the user pick a VIP product and pay for it through the WeiXin pay path. Prices are a JSON
 * array cached under vip_price.json. onCreate renders the cached copy, then requests a fresh one,
 * and loadPrices replaces the list, caching only network results. The list has a header, so
 * clicked positions are shifted by one before reaching the single-choice adapter. The footer's
 * WeiXin action runs submitOrder, which creates an order for the selected product and hands the
 * order JSON to WXPayEntryActivity; its QQ action opens the support chat.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipShopActivity extends BaseActivity {

    /**
     * Footer that holds the payment and QQ contact actions.
     */
    private PayChannelView payFooterView;
    /**
     * Single-choice list of Product rows; its selected item is what submitOrder orders.
     */
    private SingleChoiceAdapter adapter;

    public static void start(Context context){
        Intent intent = new Intent(context, VipShopActivity.class);
        context.startActivity(intent);
    }

    /**
     * Parses a JSON array of products; any failure is logged and leaves the list and cache
     * unchanged.
     */
    private void loadPrices(String summary, boolean fromNetwork) {
        try{
            JSONArray jsonArray = new JSONArray(summary);
            ArrayList<Product> list = new ArrayList<>();
            for(int i=0; i<jsonArray.length(); i++){
                list.add(new Product(jsonArray.getJSONObject(i)));
            }

            adapter.replaceItems(list);
            // When products exist, the first one is preselected; an empty list is only notified to
            // the adapter.
            if(list.size()>0)
                adapter.setSelectedPosition(0);
            else
                adapter.notifyDataSetChanged();

            // Only network data is cached, so the cached copy rendered in onCreate is not written
            // back.
            if(fromNetwork)
                SessionManager.getInstance().writeValue("vip_price.json", summary);
        }
        catch(Exception e){
            CrashLogger.logException(e);
        }
    }

    private void submitOrder(){
        Product priceItem = adapter.getSelectedItem();
        // With no selection, a prompt is shown and no order is created.
        if(priceItem == null){
            (new AlertDialog.Builder(activity))
                    .setTitle("提示").setMessage("请选择一种套餐")
                    .setPositiveButton("知道了", null).show();
        }
        else {
            // Dismissed in each of the three overridden callbacks, so the dialog closes on
            // success, session expiry and API error alike.
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            String account = SessionManager.getInstance().getUser().getUserId();
            // The order carries the selected product's price and goods and the current user id.
            SessionManager.getInstance().createWxAppOrder(priceItem.getPrice(), account, priceItem.getGoods(), new SessionAwareCallback() {
                @Override
                public void onSuccess(String result) {
                    dialog.dismiss();

                    try{
                        JSONObject jsonObject = new JSONObject(result);
                        // A response carrying retcode counts as a failed order; any other object
                        // is passed whole, as a string, to the payment activity.
                        if(jsonObject.has("retcode")){
                            showToast("获取订单失败");
                        }
                        else {
                            WXPayEntryActivity.launchPay(activity, jsonObject.toString());
                        }
                    }
                    catch(Exception e){
                        CrashLogger.logException(e);
                        // A parse failure is logged and reported with the same toast as a retcode
                        // response.
                        showToast("获取订单失败");
                    }

                }

                @Override
                public void onSessionExpired(int requestCode, int requestCode2, String requestTicket) {
                    dialog.dismiss();
                    // An expired session sends the user to the main tab screen.
                    MainTabActivity.start(activity);
                }

                @Override
                public void onApiError(int errorCode, int errorCode2, String errorMessage) {
                    dialog.dismiss();
                    // Shows the server message with the second error code, e.g. message "busy" and
                    // code 3 give "busy(3)".
                    showToast(String.format("%s(%d)", errorMessage, errorCode2));
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_shop);
        setTitle2("购买会享会员");
        ListView priceListView = (ListView) findViewById(R.id.price_list_view);
        TextView headerView = new TextView(activity);
        headerView.setText("请选择购买套餐");
        int padding_h = DensityUtils.dpToPx(activity, 14);
        int padding_v = DensityUtils.dpToPx(activity, 4);
        headerView.setPadding(padding_h, padding_v, padding_h, padding_v);
        // Added as non-selectable, so list positions of the products start at 1.
        priceListView.addHeaderView(headerView, null, false);

        payFooterView = new PayChannelView(activity);
        payFooterView.setWeiXinPayListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
        payFooterView.setQqOnlineListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactHelper.openQq(activity);
            }
        });
        // The footer is also non-selectable, so item clicks come only from product rows.
        priceListView.addFooterView(payFooterView, null, false);

        adapter = new SingleChoiceAdapter(activity);
        priceListView.setAdapter(adapter);
        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                adapter.setSelectedPosition(position - 1);
            }
        });

        // A cached price list renders at once, before the network request below returns.
        String priceSummary = SessionManager.getInstance().readValue("vip_price.json");
        if(!TextUtils.isEmpty(priceSummary)){
            loadPrices(priceSummary, false);
        }

        // The price list is fetched with getPlanFile, using the same name as the cache key;
        // success goes through loadPrices with fromNetwork true.
        SessionManager.getInstance().getPlanFile("vip_price.json", new NoOpCallback() {
            @Override
            public void onSuccess(String result) {
                loadPrices(result, true);
            }
        });
    }


}
