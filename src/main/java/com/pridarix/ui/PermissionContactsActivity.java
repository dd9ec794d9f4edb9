/*
 * Lists guide pages for granting the contacts permission and opens the chosen one in
 * WebViewActivity. Each entry pairs a title with a page URL. The titles are copied into a parallel
 * array for an ArrayAdapter, and a click's position indexes back into the same entry list to find
 * the URL.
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

/**
 * 通讯录权限操作
 * 
 *
 */
public class PermissionContactsActivity extends BaseActivity {

	/**
	 * Plain title/URL pair: the title is what the list row shows, the URL is what a tap on that
	 * row opens.
	 */
	private class ContactsPermissionEntry {
		
		protected String title;
		protected String url;
		
		public ContactsPermissionEntry(String title, String url) {
			this.title = title;
			this.url = url;
		}
		
	}
	
	/**
	 * Launches the screen from any Context; no extras are passed, so the screen needs no input.
	 */
	public static void start(Context context) {
		context.startActivity(new Intent(context, PermissionContactsActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_contacts);
		
		setTitle3(R.string.info_permission_contacts);
		
		final List<ContactsPermissionEntry> entries = new ArrayList<ContactsPermissionEntry>();
		entries.add(new ContactsPermissionEntry("已安装360安全卫士", "http://www.vendor.example/mobile-jur/jur-360-contact.html"));
		entries.add(new ContactsPermissionEntry("已安装LBE安全大师", "http://www.vendor.example/mobile-jur/jur-lbe-contact.html"));
		entries.add(new ContactsPermissionEntry("已安装腾讯手机管家", "http://www.vendor.example/mobile-jur/jur-tx-contact.html"));
		entries.add(new ContactsPermissionEntry("我是小米手机", "http://www.vendor.example/mobile-jur/jur-xm-contact.html"));
		entries.add(new ContactsPermissionEntry("我是魅族手机", "http://www.vendor.example/mobile-jur/jur-meizu-contact.html"));
		entries.add(new ContactsPermissionEntry("我是努比亚", "http://www.vendor.example/mobile-jur/jur-nby-contact.html"));
		
		// Filling titles by index from entries makes titles[i] and entries.get(i) describe the
		// same row, which lets onItemClick use position directly. Adding, removing or reordering
		// entries keeps this true as long as both come from this one list.
		final String[] titles = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			titles[i] = entries.get(i).title;
		}
		
		ListView listView = (ListView) findViewById(R.id.list_view);
		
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
