/*
 * Helps the user allow the app to start on its own. It offers a list of guide pages, each opened
 * in WebViewActivity when tapped, and a button that jumps to the system auto-start settings
 * through AutoStartUtil. The list uses the same pattern as the other permission screens: title/URL
 * entries, a parallel title array for the adapter, and the click position mapping back to an
 * entry.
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
import com.pridarix.util.AutoStartUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自启动权限操作
 * 
 *
 */
public class PermissionSelfStartActivity extends BaseActivity {

	/**
	 * Label and guide URL for one row; both are read by index when the list is filled and clicked.
	 */
	private class SelfStartPermissionEntry {
		protected String title;
		protected String url;
		
		public SelfStartPermissionEntry(String title, String url) {
			this.title = title;
			this.url = url;
		}
	}
	
	/**
	 * Opens this screen from any Context without extras.
	 */
	public static void start(Context context) {
		context.startActivity(new Intent(context, PermissionSelfStartActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_self_start);
		
		setTitle3(R.string.info_permission_self_start);
		
		final List<SelfStartPermissionEntry> entries = new ArrayList<SelfStartPermissionEntry>();
		entries.add(new SelfStartPermissionEntry("已安装360安全卫士", "http://www.vendor.example/zqd/zqd-360.html"));
		entries.add(new SelfStartPermissionEntry("已安装LBE安全大师", "http://www.vendor.example/zqd/zqd-lbe.html"));
		entries.add(new SelfStartPermissionEntry("已安装腾讯手机管家", "http://www.vendor.example/zqd/zqd-tengxun.html"));
		entries.add(new SelfStartPermissionEntry("我是小米手机", "http://www.vendor.example/zqd/zqd-xiaomi.html"));
		entries.add(new SelfStartPermissionEntry("我是华为手机", "http://www.vendor.example/zqd/zqd-huawei.html"));
		entries.add(new SelfStartPermissionEntry("我是魅族手机", "http://www.vendor.example/zqd/zqd-meizu.html"));
		entries.add(new SelfStartPermissionEntry("我是努比亚", "http://www.vendor.example/zqd/zqd-nby.html"));
		entries.add(new SelfStartPermissionEntry("我是乐视", "http://www.vendor.example/zqd/zqd-leshi.html"));
		
		// One title per entry, in the same order, so position in the list view equals index in
		// entries.
		final String[] titles = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			titles[i] = entries.get(i).title;
		}
		
		// This layout uses its own list id rather than the list_view id used by the other
		// permission screens.
		ListView listView = (ListView) findViewById(R.id.self_start_list_view);
		
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// 打开对应的WEB
				WebViewActivity.start(activity, entries.get(position).url);
			}

		});
		
		
		// The button skips the guides and hands over to AutoStartUtil, which receives this
		// activity as its Context.
		findViewById(R.id.burron_self_start).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AutoStartUtil.openAutoStartSettings(activity);
				
				
			}
		});
	}
}
