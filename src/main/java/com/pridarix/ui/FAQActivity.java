/*
 * Shows a fixed FAQ web page in a WebView. Links open inside the same view, and the Back key steps
 * back through the pages visited before leaving the screen.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridarix.BaseActivity;
import com.pridarix.R;

public class FAQActivity extends BaseActivity {
  private WebView webView;

  public static void launch(Context activity) {
    Intent intent = new Intent(activity, FAQActivity.class);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.faq_layout);
    setTitle3(R.string.user_faq);

    webView = findViewById(R.id.webview);
    // Returning true after loadUrl keeps every link inside this WebView instead of handing it to
    // an external browser.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
      }
    });
    webView.loadUrl("http://www.vendor-site.example/pages/faq/faq-mobile-all.html");
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed only while the WebView has history; otherwise it falls through to the
    // default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    // If it wasn't the Back key or there's no web page history, bubble up to
    // the default
    // system behavior (probably exit the activity)
    return super.onKeyDown(keyCode, event);
  }
}
