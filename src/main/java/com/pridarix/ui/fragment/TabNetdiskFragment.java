/*
 * Shows the user's netdisk file list with upload controls. The list is first filled from cached
 * JSON under cacheKey, then refreshFiles asks CoreManager for the current files, and parseFileList
 * turns JSON arrays into NetdiskFiles and optionally rewrites the cache. showItemMenu offers
 * deleting a file or cancelling its conversion, and each action goes through CoreManager with a
 * callback built from this fragment and the file. Photos picked from the album are handed to
 * UploadService, and a receiver registered in onActivityCreated and removed in onDestroy listens
 * for UploadService broadcasts. The loading flag and finishRefresh allow one list request at a
 * time and stop the spinner.
 */
package com.pridarix.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pridarix.BaseTabFragment;
import com.pridarix.R;
import com.pridarix.adapter.NetdiskFileAdapter;
import com.pridarix.service.UploadService;
import com.pridarix.ui.UploadFileQueueActivity;
import com.obvora.model.api.impl.CoreManager;
import com.obvora.model.file.NetdiskFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabNetdiskFragment extends BaseTabFragment implements
		View.OnClickListener {

	// 从相册中选择照片的请求码
	private final int requestPickPhoto = 256;

	// 相冊按鈕
	private final int menuIdAlbum = 2;
	private final int menuIdSdCard = 3;

	private final String cacheKey = "key_netdisk_content";

	// UI变量
	NetdiskFileAdapter adapter;
	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	View uploadQueueButton;
	TextView uploadCountText;
	TextView uploadStatusText;
	private View addButton;
	// 是否正在刷新文件列表
	boolean loading = false;


	/**
	 * A null or empty json yields an empty list. On a JSONException, the files parsed before the
	 * bad element are kept and returned and the cache is not written, because the write happens
	 * only after the whole array parses and cache is true.
	 */
	final ArrayList<NetdiskFile> parseFileList(String json, boolean cache) {
		ArrayList<NetdiskFile> formatted = new ArrayList<>();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); ++i) {
					JSONObject file = array.getJSONObject(i);
					NetdiskFile item = new NetdiskFile(file);
					formatted.add(item);
				}

				// 更新缓存文件
				if (cache) {
					CoreManager.getInstance().putCache(cacheKey, json);
				}
			} catch (JSONException e) {
				com.obvora.util.Logger.log(e);
			}
		}

		return formatted;
	}

	private void showItemMenu(int pos) {
		final NetdiskFile item = adapter.getItem(pos);
		// Type 0, 1, 3 or 4 makes a file deletable and type 2 or 5 makes it convertable; a type 2
		// file, for example, gets only the single "取消转换" entry.
		int type = item.getType();

		boolean deletable = false;
		if (type == 0 || type == 1 || type == 3 || type == 4) {
			deletable = true;
		}

		boolean convertable = false;
		if (type == 2 || type == 5) {
			convertable = true;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		if (deletable && convertable) {
			builder.setItems(new String[]{"取消转换", "删除"},
					new FileMenuClickListener(this, item));
		} else if (deletable && !convertable) {
			builder.setItems(new String[]{"删除"}, new DeleteMenuClickListener(this, item));
		} else if (!deletable && convertable) {
			builder.setItems(new String[]{"取消转换"},
					new CancelConvertMenuClickListener(this, item));
		}
		builder.show();
	}

	private void deleteFile(final NetdiskFile file) {
		CoreManager.getInstance().deleteFile(
				file.getFileId(),
				new DeleteFileCallback(this, file));
	}

	/**
	 * Clears the flag and stops the spinner; refreshLayout must already be set, which onCreateView
	 * ensures before it calls refreshFiles.
	 */
	final void finishRefresh() {
		loading = false;
		refreshLayout.setRefreshing(false);
	}

	final void cancelConvert(final NetdiskFile file) {
		CoreManager.getInstance().cancelConvert(
				file.getFileId(),
				new CancelConvertCallback(this, file));
	}

	final void refreshFiles() {

		// The offline check comes before the loading guard, so going offline also clears a pending
		// loading flag and stops the spinner.
		if (!isNetworkAvailable()) {
			finishRefresh();
			return;
		}

		if (loading) {
			return;
		}

		loading = true;

		// 重新刷新列表
		CoreManager.getInstance().getNetdiskFiles(new NetdiskFilesCallback(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Five UploadService actions are all delivered to the one uploadReceiver.
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD");
		filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING");
		filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE");
		filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE");
		filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL");

		// Guarded so that repeated onActivityCreated calls register the receiver only once;
		// onDestroy clears the flag after unregistering.
		if (!receiverRegistered) {
			getActivity().registerReceiver(uploadReceiver, filter);
			receiverRegistered = true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results are handled. A non-empty "select_result" list of paths is
		// uploaded as one batch under the current user id, and an empty or missing list shows a
		// toast.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case requestPickPhoto: {
					// 从照片选择返回
					ArrayList<String> photoObjs = data
							.getStringArrayListExtra("select_result");
					if ((null != photoObjs) && (photoObjs.size() > 0)) {
						// 若有数据，则作为照片添加处理

						// 启动上传的服务
						UploadService.startUpload(getActivity(),
								photoObjs.toArray(new String[0]), CoreManager.getInstance().getUser()
										.getUserId());
					} else {
						showToast("获取照片失败");
					}
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Both upload buttons open the same queue screen for the current user.
			case R.id.upload_media_list_button:
			case R.id.upload_queue_button: {
				UploadFileQueueActivity.start(getActivity(), CoreManager.getInstance()
						.getUser().getUserId());
			}
			break;
			case R.id.add_button: {
				// 执行弹出菜单
				PopupMenu menu = new PopupMenu(getActivity(), v);
				menu.getMenu().add(0, menuIdAlbum, 0, "本地相册");
				menu.getMenu().add(0, menuIdSdCard, 0, "SD存储卡");
				menu.setOnMenuItemClickListener(new AddMenuItemClickListener(this));
				menu.show();
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Views, listeners, adapter and cached content are set up only on the first inflation;
		// later calls reuse rootView.
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.tab_netdisk_fragment, container,
					false);
			// 上传队列view
			uploadQueueButton = rootView
					.findViewById(R.id.upload_queue_button);
			uploadQueueButton.setOnClickListener(this);

			uploadCountText = (TextView) rootView
					.findViewById(R.id.upload_queue_count);

			uploadStatusText = (TextView) rootView
					.findViewById(R.id.upload_queue_status);

			// 上传媒体文件view
			final View uploadMediaButton = rootView
					.findViewById(R.id.upload_media_list_button);
			uploadMediaButton.setOnClickListener(this);

			// 添加文件按钮
			addButton = rootView.findViewById(R.id.add_button);
			addButton.setOnClickListener(this);

			// 列表view
			listView = (ListView) rootView
					.findViewById(R.id.netdisk_file_list);

			final View emptyView = rootView.findViewById(R.id.empty_view);
			listView.setEmptyView(emptyView);

			adapter = new NetdiskFileAdapter(getActivity());

			// 初始化数据源
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new NetdiskItemClickListener(this));

			listView.setOnItemLongClickListener(new NetdiskItemLongClickListener(this));

			// 先加载本地缓存的内容
			String cachedContent = CoreManager.getInstance().getCache(cacheKey);
			// The cached list is parsed with cache false, so loading it does not rewrite the same
			// cache entry.
			adapter.setItems(
					parseFileList(cachedContent, false));
			adapter.notifyDataSetChanged();

			// 下拉刷新
			refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
			refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
					android.R.color.holo_red_light, android.R.color.holo_red_light,
					android.R.color.holo_red_light);
			refreshLayout.setOnRefreshListener(new NetdiskRefreshListener(this));

		}
		// 缓存的View需要判断是否已经被加过parent，
		// 如果有parent需要从parent删除，
		// 要不然会发生这个view已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		// 刷新所有的文件
		refreshFiles();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			getActivity().unregisterReceiver(uploadReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Built with this fragment when the fragment is constructed, then registered and unregistered
	 * according to receiverRegistered.
	 */
	private BroadcastReceiver uploadReceiver = new UploadReceiver(this);

	// Whether uploadReceiver is currently registered with the activity.
	private boolean receiverRegistered = false;

}
