/*
 * Opens the URL given to start() in a WebView, keeping followed links inside the view and showing
 * a progress bar while pages load.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pridarix.BaseActivity;
import com.pridarix.R;

/**
 * 用通用WebView显示页面
 */
public class WebViewActivity extends BaseActivity {
	private static final String EXTRA_URL = "com.pridarix.ui.WebViewActivity.EXTRA_URL";
	
	public static void start(Context context, String url) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_commonwebview);
		
		Intent intent = getIntent();
		// Without an intent there is no URL, so the screen closes.
		if (intent == null) {
			finish();
			return;
		}
		
		String url = intent.getStringExtra(EXTRA_URL);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_simple_progress);
		WebView webView = (WebView) findViewById(R.id.wv_simple_commonwebview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation in this view instead
				// of handing it to an external browser.
				view.loadUrl(url);
				return true;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides at 100 and shows again once a new load reports less, for example
				// 10 after a link is followed.
				progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
				super.onProgressChanged(view, newProgress);
			}
		});
		
		webView.loadUrl(url);
	}
}
