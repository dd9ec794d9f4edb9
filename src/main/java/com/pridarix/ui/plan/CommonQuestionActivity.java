/*
 * Shows the pricing FAQ page in a WebView titled from the common_question string. Links open
 * inside the same WebView, and the back key steps back through its history before it leaves the
 * screen.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridarix.BaseActivity;
import com.pridarix.R;

public class CommonQuestionActivity extends BaseActivity {
  private WebView webView;

  public static void start(Context context) {
    context.startActivity(new Intent(context, CommonQuestionActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);
    setTitle3(R.string.common_question);
    webView = (WebView) findViewById(R.id.web_wv);
    webView.setWebViewClient(new WebViewClient() {
      // Returning true after loadUrl keeps navigation inside this WebView instead of handing the
      // link to another app.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 在当前 WebView 中打开链接
        view.loadUrl(url);
        return true;
      }
    });
    webView.loadUrl("http://www.meetingapp.example/pages/faq/price-question/price-question-title.html");
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // 监听返回键
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack(); // 退回上一次浏览的网页
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
