/*
 * Sells packages of dedicated phone-line minutes. It shows the account's remaining minutes, lists
 * products in a single-choice list and pays for the chosen one through WeChat. The list is drawn
 * first from a cached JSON copy, if there is one, then redrawn from the server reply, which
 * loadPriceList writes back to the cache. The WeChat button creates a server order for the
 * selected product and passes the returned JSON to WXPayEntryActivity; the QQ button opens
 * support.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

import app.notify.CrashLogger;
import app.net.callback.SessionAwareCallback;
import app.logging.DensityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DurationShopActivity extends BaseActivity {
  private PayChannelView payChannelView;
  private SingleChoiceAdapter adapter;

  public static void start(Context context) {
    context.startActivity(new Intent(context, DurationShopActivity.class));
  }

  /**
   * With nothing selected, shows a notice dialog and makes no request. Otherwise it shows a
   * loading dialog, which each callback path dismisses, and requests an order for the product's
   * price and goods under the current user id.
   */
  private void createOrder() {
    Product product = adapter.getSelectedItem(); // 选中项
    if (product == null) { // 未选中项
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("提示");
      builder.setMessage("请选择一种套餐");
      builder.setPositiveButton("知道了", null);
      builder.show();
    }
    else { // 创建微信支付订单
      final LoadingDialog loading = new LoadingDialog(activity);
      loading.show();
      SessionManager.getInstance().createWxAppOrder(product.getPrice(),
          SessionManager.getInstance().getUser().getUserId(),
          product.getGoods(), new SessionAwareCallback() {
            @Override
            public void onApiError(int resultCode, int responseCode,
                String errorDesc) {
              loading.dismiss();
              // The toast shows the server's error text followed by the response code in
              // parentheses.
              showToast(String.format("%s(%d)", errorDesc, responseCode));
            }

            @Override
            public void onSessionExpired(int resultCode, int responseCode,
                String message) {
              loading.dismiss();
              // An expired session logs the user out through MainTabActivity.
              MainTabActivity.logout(activity);
            }

            @Override
            public void onSuccess(String message) {
              loading.dismiss();
              try {
                JSONObject json = new JSONObject(message);
                // A reply that carries retcode counts as a failed order, and any other object is
                // passed on as the payment parameters. An unparsable reply also ends in the
                // failure toast.
                if (json.has("retcode")) {
                  showToast("获取订单失败");
                }
                else { // 参数不为空
                  // 加载支付界面
                  WXPayEntryActivity.launchPay(activity, json.toString());
                }
              }
              catch (Exception e) {
                CrashLogger.logException(e);
                showToast("获取订单失败");
              }
            }
          });
    }
  }

  /**
   * 加载并显示价格单
   * 
   * @param jsonData JSON 数据
   * @param w 是否将数据进行存储
   */
  private void loadPriceList(String jsonData, boolean w) {
    // Parses a JSON array of products and replaces the adapter's items. If any element fails to
    // parse, the exception is logged and neither the list nor the cache changes.
    try {
      JSONArray array = new JSONArray(jsonData);
      ArrayList<Product> items = new ArrayList<>();

      for (int i = 0; i < array.length(); i++) {
        // 构建对象加入到数据集合中
        Product product = new Product(array.getJSONObject(i));
        items.add(product);
      }
      // 更新数据
      adapter.replaceItems(items);
      // 设置选中项
      if (items.size() > 0) {
        adapter.setSelectedPosition(0);
      }
      else { // 无数据时刷新列表
        adapter.notifyDataSetChanged();
      }
      // 存储数据
      if (w) {
        SessionManager.getInstance().writeValue("duration_price.json", jsonData);
      }
    }
    catch (Exception e) {
      CrashLogger.logException(e);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shop);
    setTitle2("专线时长充值");
    // 检查启动参数
    if (getIntent() == null) {
      finish();
      return;
    }
    ListView dataView = (ListView) findViewById(R.id.shop_packages);
    // 设置可用时长文本
    TextView timeView = (TextView) findViewById(R.id.avp_minutes);
    timeView.setText(String.format("%d分钟",
        SessionManager.getInstance().getUser().getAccount().getPstnBalance()));
    // 添加头部视图
    TextView headerView = new TextView(activity);
    headerView.setText("选择购买类型");
    int horizontalPadding = DensityUtils.dpToPx(activity, 14.0F);
    int verticalPadding = DensityUtils.dpToPx(activity, 4.0F);
    headerView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    // The header and the footer are added as not selectable, so taps on them are not treated as
    // product choices.
    dataView.addHeaderView(headerView, null, false);
    // 添加支付通道
    payChannelView = new PayChannelView(activity);
    payChannelView.setWeiXinPayListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        createOrder();
      }
    });
    payChannelView.setQqOnlineListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { // 打开QQ
        ContactHelper.openQq(activity);
      }
    });
    dataView.addFooterView(payChannelView, null, false);
    // 添加数据适配
    adapter = new SingleChoiceAdapter(activity);
    dataView.setAdapter(adapter);
    // 设置数据点击监听器，位置减去头部视图
    dataView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // List positions count the header, so position 1 is adapter item 0.
        adapter.setSelectedPosition(position - 1);
      }
    });
    // Cached prices appear at once while the fresh request runs; an empty cache leaves the list
    // empty until the reply arrives.
    String cache = SessionManager.getInstance().readValue("duration_price.json");
    if (!TextUtils.isEmpty(cache)) {
      loadPriceList(cache, false); // 加载缓存中的数据
    }
    // 从服务器端加载数据
    SessionManager.getInstance().getPlanCharge(new NoOpCallback() {
      @Override
      public void onSuccess(String message) {
        loadPriceList(message, true);
      }
    });
  }
}
