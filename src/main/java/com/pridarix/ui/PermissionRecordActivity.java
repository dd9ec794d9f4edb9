/*
 * Presents a fixed list of guide pages for the permission this screen covers; tapping a row opens
 * that page in WebViewActivity. Entries are built in onCreate, and their titles are copied in
 * order into an array for the list adapter. The clicked position selects the entry whose URL is
 * opened.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pridarix.BaseActivity;
import com.pridarix.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionRecordActivity extends BaseActivity {

	/**
	 * Holds one row's label and the page it opens; the constructor sets both fields.
	 */
	private class RecordPermissionEntry {
		
		public RecordPermissionEntry(String title, String url) {
			this.title = title;
			this.url = url;
		}
		protected String title;
		protected String url;
	}
	
	/**
	 * Starts this screen with a bare Intent; nothing else is needed to show it.
	 */
	public static void start(Context context) {
		context.startActivity(new Intent(context, PermissionRecordActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_record);
		
		setTitle3(R.string.info_permission_record);
		
		final List<RecordPermissionEntry> entries = new ArrayList<RecordPermissionEntry>();
		entries.add(new RecordPermissionEntry("已安装360安全卫士", "http://www.vendor.example/mobile-jur/jur-360-mc.html"));
		entries.add(new RecordPermissionEntry("已安装LBE安全大师", "http://www.vendor.example/mobile-jur/jur-lbe-mc.html"));
		entries.add(new RecordPermissionEntry("已安装腾讯手机管家", "http://www.vendor.example/mobile-jur/jur-tx-mc.html"));
		entries.add(new RecordPermissionEntry("我是小米手机", "http://www.vendor.example/mobile-jur/jur-xm-mc.html"));
		entries.add(new RecordPermissionEntry("我是魅族手机", "http://www.vendor.example/mobile-jur/jur-meizu-mc.html"));
		entries.add(new RecordPermissionEntry("我是努比亚", "http://www.vendor.example/mobile-jur/jur-nby-mc.html"));
		
		// Built by a loop over entries, so titles[position] and entries.get(position) always refer
		// to the same row.
		final String[] titles = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			titles[i] = entries.get(i).title;
		}
		
		ListView listView = (ListView) findViewById(R.id.list_view);
		
		// simple_list_item_1 renders each title as a single line of text.
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// 打开对应的WEB
				WebViewActivity.start(activity, entries.get(position).url);
			}

		});
		
	}
}
