/*
 * Shows the signed-in user's profile as clickable rows for avatar, name and description, each
 * running its own action when tapped. Rows are rebuilt from SessionManager's user in onResume and
 * after an avatar upload, so edits made on other screens appear on return. Changing the avatar
 * takes three steps linked by request codes. The image selector returns with 256. The crop screen
 * then writes to pendingImagePath and returns with 512. That file is then uploaded.
 */
package com.pridarix.ui;

import com.pridarix.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pridarix.BaseActivity;
import com.pridarix.adapter.UserAdapter;
import com.pridarix.model.BaseDataItem;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.multi.imageselector.util.ImageFileCreator;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;

import app.net.callback.ProgressEndCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人资料
 * 
 *
 */
public class PersonInfoActivity extends BaseActivity {
	
	private ListView listView;
	private UserAdapter adapter;

	/**
	 * Destination file for the cropped avatar. It is chosen when the avatar row is tapped and kept
	 * in the instance state bundle, so it is still known if the activity is recreated while the
	 * selector or crop screen is in front.
	 */
	private String pendingImagePath = null;

	public static void start(Context context) {
		Intent intent = new Intent(context, PersonInfoActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Each row subclasses BaseDataItem and overrides apply, and the adapter is handed a fresh list
	 * on every call built from the current session user.
	 */
	private void loadItems() {
		final UserInfo userInfo = SessionManager.getInstance().getUser();
		ArrayList<BaseDataItem> items = new ArrayList<>();

		items.add(new BaseDataItem("头像", 1) {
			@Override
			public void apply() {
				// The path is fixed before the selector opens so the crop step started on result
				// 256 has somewhere to write.
				pendingImagePath = ImageFileCreator.createImageFile(activity).getAbsolutePath();
				MultiImageSelectorActivity.startForResult(activity, 256);
			}
		});

		items.add(new BaseDataItem("姓名", userInfo.getNickname()) {
			@Override
			public void apply() {
				ModifyPersonInfoActivity.startEditNickname(activity, userInfo.getNickname());
			}
		});

		items.add(new BaseDataItem("个人简介", userInfo.getDesc()) {
			@Override
			public void apply() {
				PersonDescriptionActivity.start(activity);
			}
		});

		adapter.replaceItems(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);

		// A canceled or failed result from either step is ignored, and pendingImagePath is left as
		// it was.
		if (res != RESULT_OK) {
			return;
		}

		switch (req) {
			// image picked from the selector
			case 256:
				// Only the first selected image is cropped; a missing or empty list shows a
				// failure toast instead.
				List<String> selectImageList = data.getStringArrayListExtra("select_result");
				if (selectImageList != null && selectImageList.size() > 0) {
					CropActivity.startForResult(activity, selectImageList.get(0), pendingImagePath, 512);
				} else {
					showToastMessage("获取照片失败");
				}
				break;
			// cropped image ready for upload
			case 512:
				showToastMessage("正在上传头像...");
				// Uploads the file the crop step wrote. On success the rows are rebuilt; on
				// failure the error code is appended to the message.
				SessionManager.getInstance().uploadAvatar(new File(pendingImagePath), new ProgressEndCallback() {
					@Override
					public void onComplete() {
						loadItems();
						showToastMessage("上传头像成功");
					}

					@Override
					public void onFailure(int requestCode, int errorCode, String message) {
						showToastMessage("上传头像失败 :" + errorCode);
					}
				});
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the crop destination on recreation; on a fresh start it stays null until the
		// avatar row is tapped.
		if (savedInstanceState != null) {
			pendingImagePath = savedInstanceState.getString("pendingImagePath");
		}
		setContentView(R.layout.activity_person_info);
		setTitle3(R.string.info_person_info);

		listView = (ListView) findViewById(R.id.list_view);
		
		adapter = new UserAdapter(activity, SessionManager.getInstance().getUser());
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap delegates to the tapped row's apply, so each row's behaviour lives in
				// loadItems.
				BaseDataItem item = (BaseDataItem) adapter.getItem(position);

				if (item != null) {
					item.apply();
				}
				
			}
			
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pendingImagePath", pendingImagePath);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, including right after onCreate, which is where the
		// adapter first gets its rows.
		loadItems();
	}

}
