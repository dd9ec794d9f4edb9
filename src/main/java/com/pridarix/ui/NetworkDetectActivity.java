/*
 * Shows whether the device can reach the internet. A receiver listens for the ping broadcast and
 * writes either a short success text or an HTML help text into the tips view. The retry button
 * asks PingInternetService to run the check. The receiver is registered in onCreate and
 * unregistered in onDestroy, so results reach the screen only while the activity exists.
 */
package com.pridarix.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.receiver.PingReceiver;
import com.pridarix.service.PingInternetService;

import app.notify.CrashLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 网络检测
 * 
 *
 */
public class NetworkDetectActivity extends BaseActivity {

	private TextView tipsView;
	
	private PingReceiver receiver;
	
	
	
	/**
	 * Reads a whole asset into one string, joining lines with no separator: lines <p>a</p> and
	 * <p>b</p> become <p>a</p><p>b</p>. Any read error is logged and null is returned.
	 */
	private String readAssetText(String fileName) {
		try (InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
				BufferedReader bufReader = new BufferedReader(inputReader)) {
			
			StringBuilder builder = new StringBuilder();
			
			String line = "";
			
			while (null != (line = bufReader.readLine())) {
				builder.append(line);
			}
			return builder.toString();
		} catch (Exception e) {
			CrashLogger.logException(e);
		}
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_network_detect);
		
		setTitle3(R.string.network_detect_title);
		
		tipsView = (TextView) findViewById(R.id.tips_view);
		
		
		receiver = new PingReceiver() {
			
			@Override
			protected void onDetectResult(boolean networkSuccess) {
				if (networkSuccess) {
					tipsView.setText("网络正常");
				} else {
					// 此处解析HTML
					String tips = readAssetText("network_tips.html");
					// TextUtils.isEmpty treats both null and an empty string as empty, so a failed
					// or blank asset shows a plain message instead of HTML.
					tipsView.setText(TextUtils.isEmpty(tips) ? "未能连接到互联网" : Html.fromHtml(tips));
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		// Only broadcasts carrying this action reach the receiver.
		filter.addAction("com.pridarix.service.PING");
		registerReceiver(receiver, filter);
		
		
		findViewById(R.id.retry_view).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PingInternetService.startDetectNetwork(activity);
				v.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// Wrapped in try because unregistering a receiver that is not registered throws; the
			// error is only logged.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			CrashLogger.logException(e);
		}
	}
	
}
