/*
 * Shows the privacy policy page: loads the address from ServerConfig.getPrivacyUrl() into the
 * shared web view layout under the privacy policy title, and is opened through start() by the
 * splash dialog's privacy link.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.pridarix.BaseActivity;
import com.pridarix.R;

import app.config.ServerConfig;

public class UserPrivacyActivity extends BaseActivity {
	public static void start(Context context) {
		context.startActivity(new Intent(context, UserPrivacyActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		setTitle3(R.string.activity_title_privacy_policy);
		
		WebView webView = (WebView) findViewById(R.id.wv_commonwebview);
		webView.loadUrl(ServerConfig.getPrivacyUrl());
	}
}
