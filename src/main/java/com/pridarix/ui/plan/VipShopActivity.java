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
import com.pridarix.adapter.PriceAdapter2;
import com.pridarix.model.PriceItem;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.PayFooterView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ContactUtil;
import com.pridarix.wxapi.WXPayEntryActivity;
import com.obvora.net.callback.RequestCallback;
import com.obvora.net.callback.SimpleRequestCallback;
import com.obvora.core.manager.session.SessionManager;
import com.obvora.log.Logger;
import com.tornado.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists VIP price options and starts a WeChat Pay order for the selected one. Cached prices are
 * shown first, then replaced by the network copy.
 */
public class VipShopActivity extends BaseActivity {

    private PayFooterView payFooterView;
    private PriceAdapter2 adapter;

    public static void start(Context context){
        Intent intent = new Intent(context, VipShopActivity.class);
        context.startActivity(intent);
    }

    /**
     * The summary must be a JSON array of price objects. On a parse error the adapter and the
     * cache stay as they were.
     */
    private void loadPrices(String summary, boolean fromNetwork) {
        try{
            JSONArray jsonArray = new JSONArray(summary);
            List<PriceItem> list = new ArrayList<>();
            for(int i=0; i<jsonArray.length(); i++){
                list.add(new PriceItem(jsonArray.getJSONObject(i)));
            }

            adapter.setItems(list);
            // A non-empty list preselects its first item. The empty case notifies directly because
            // no selection call is made.
            if(list.size()>0)
                adapter.setSelection(0);
            else
                adapter.notifyDataSetChanged();

            // Only network responses are cached, after they have parsed.
            if(fromNetwork)
                SessionManager.getInstance().saveCache("vip_price.json", summary);
        }
        catch(Exception e){
            Logger.error(e);
        }
    }

    /**
     * A selection is required. The loading dialog is dismissed in each of the three callbacks.
     */
    private void submitOrder(){
        PriceItem priceItem = adapter.getSelectedItem();
        if(priceItem == null){
            (new AlertDialog.Builder(activity))
                    .setTitle("提示").setMessage("请选择一种套餐")
                    .setPositiveButton("知道了", null).show();
        }
        else {
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            String account = SessionManager.getInstance().getUser().getAccount();
            SessionManager.getInstance().requestVipOrder(priceItem.getPlanId(), account, priceItem.getAmount(), new RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    dialog.dismiss();

                    try{
                        JSONObject jsonObject = new JSONObject(result);
                        // A body containing "retcode" counts as a failed order even in onSuccess.
                        // Any other object is passed whole to the WeChat Pay screen.
                        if(jsonObject.has("retcode")){
                            showToast("获取订单失败");
                        }
                        else {
                            WXPayEntryActivity.start(activity, jsonObject.toString());
                        }
                    }
                    catch(Exception e){
                        Logger.error(e);
                        showToast("获取订单失败");
                    }

                }

                @Override
                public void onFailure(int requestCode, int requestCode2, String requestTicket) {
                    dialog.dismiss();
                    MainTabActivity.start(activity);
                }

                @Override
                public void onError(int errorCode, int errorCode2, String errorMessage) {
                    dialog.dismiss();
                    // The toast shows the message followed by the second error code, for example
                    // "msg(42)".
                    showToast(String.format("%s(%d)", errorMessage, errorCode2));
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_shop);
        setTitleText("购买会享会员");
        ListView priceListView = (ListView) findViewById(R.id.price_list_view);
        TextView headerView = new TextView(activity);
        headerView.setText("请选择购买套餐");
        int padding_h = DisplayUtil.dip2px(activity, 14);
        int padding_v = DisplayUtil.dip2px(activity, 4);
        headerView.setPadding(padding_h, padding_v, padding_h, padding_v);
        priceListView.addHeaderView(headerView, null, false);

        payFooterView = new PayFooterView(activity);
        payFooterView.setWeiXinPayListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
        payFooterView.setQqOnlineListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactUtil.openQq(activity);
            }
        });
        priceListView.addFooterView(payFooterView, null, false);

        adapter = new PriceAdapter2(activity);
        priceListView.setAdapter(adapter);
        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                adapter.setSelection(position - 1);
            }
        });

        // A missing or empty cache skips straight to the network request.
        String priceSummary = SessionManager.getInstance().readCache("vip_price.json");
        if(!TextUtils.isEmpty(priceSummary)){
            loadPrices(priceSummary, false);
        }

        SessionManager.getInstance().requestVipPrices(new SimpleRequestCallback() {
            @Override
            public void onSuccess(String result) {
                loadPrices(result, true);
            }
        });
    }


}
