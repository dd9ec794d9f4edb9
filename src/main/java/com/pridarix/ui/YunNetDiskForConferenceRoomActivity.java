/*
 * Lets the user browse cloud-disk files for a conference in two tabs, documents and images, and is
 * started with startActivityForResult. It acts as the ShareCallback of its tab fragments.
 * isAccepted marks files whose doc id is already in the passed-in list, setSelectedId appends ids,
 * and getSelectedId hands back the conference id. The upload button opens the local storage
 * browser.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter2.TabPagerAdapter;
import com.pridarix.callback.ShareCallback;
import com.pridarix.model.CheckableFile;
import com.pridarix.model.TabItem;
import com.pridarix.fragment.SharedFileListFragment;

import java.util.ArrayList;

/**
 * 在会议上进行网盘文档的浏览
 */
public class YunNetDiskForConferenceRoomActivity extends BaseActivity implements ShareCallback {
	private String conferenceId = null;
	private ArrayList<String> docIds = null;
	
	public static void start(Activity activity, String conferenceId,
							 ArrayList<String> allreadySelectedDocIds,
							 int requestCode) {
		Intent intent = new Intent(activity, YunNetDiskForConferenceRoomActivity.class);
		intent.putExtra("extra_conference_id", conferenceId);
		intent.putExtra("extra_docid_lists", allreadySelectedDocIds);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * The fragments are built when the activity object is constructed, before onCreate runs.
	 */
	private TabItem[] tabs = new TabItem[] {
			new TabItem("文档", SharedFileListFragment.newInstance(257)),
			new TabItem("图片", SharedFileListFragment.newInstance(513)),
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_yunnetdisk);
		setTitle3(R.string.activity_title_yunnetdisk);
		
		Intent intent = getIntent();
		// A restored instance closes instead of rebuilding, as does one started without a
		// conference id.
		if(intent == null || savedInstanceState != null) {
			finish();
			return;
		}
		
		conferenceId = intent.getStringExtra("extra_conference_id");
		if (TextUtils.isEmpty(conferenceId)) {
			finish();
			return;
		}
		
		docIds = intent.getStringArrayListExtra("extra_docid_lists");
		// An absent list becomes empty, so isAccepted and setSelectedId need no null check.
		if (docIds == null)
			docIds = new ArrayList<>();
		
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), this.tabs);
		ViewPager viewPager = (ViewPager) findViewById(R.id.vp_yunnetdisk);
		viewPager.setAdapter(adapter);
		
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_yunnetdisk);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		
		findViewById(R.id.btn_shared_file_list_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalSDCardActivity.start(activity);
			}
		});
	}
	
	@Override
	public boolean isAccepted(CheckableFile file) {
		// Linear scan with a null-safe comparison; with docIds [a, b], a file with doc id b
		// returns true.
		for(String id: docIds) {
			if (TextUtils.equals(id, file.getFile().getDocId()))
				return true;
		}
		
		return false;
	}
	
	@Override
	public void setSelectedId(String id) {
		// No duplicate check; an id added twice is stored twice, which isAccepted treats the same.
		docIds.add(id);
	}
	
	@Override
	public String getSelectedId() {
		return conferenceId;
	}
}
