/*
 * Lists the upload queue for one record id passed in by start(). onPostCreate registers for the
 * service's refresh and complete broadcasts and binds UploadService. Once bound, and on each such
 * broadcast, refreshList pulls that record's files from the controller into the adapter. Row
 * actions from the adapter go to the controller with the record id and are ignored while unbound.
 * onDestroy undoes the registration and binding.
 */
package com.pridarix.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.ListView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.UploadListAdapter;
import com.pridarix.model.UploadFileInfo;
import com.pridarix.service.UploadService;

import app.notify.CrashLogger;
import app.logging.LogUtils;

import java.util.ArrayList;

/**
 * 上传文件队列信息
 */
public class UploadFileQueueActivity extends BaseActivity {
	private String uploadRecordId;
	private UploadListAdapter adapter;
	/**
	 * Shown by refreshList while no controller is bound; nothing in this class adds to it.
	 */
	private ArrayList<UploadFileInfo> pendingFiles = new ArrayList<>();
	private UploadService.UploadController uploadService;
	
	public static void start(Context context, String uploadId) {
		Intent intent = new Intent(context, UploadFileQueueActivity.class);
		// The key must match the one onCreate reads, or the activity finishes at once.
		intent.putExtra("KEY_UPLOADRE", uploadId);
		context.startActivity(intent);
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// UploadService must return an UploadController from onBind, otherwise this cast
			// throws.
			uploadService = (UploadService.UploadController) service;
			refreshList();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			uploadService = null;
		}
	};
	
	private void refreshList() {
		ArrayList<UploadFileInfo> uploadFiles;
		
		if (uploadService != null)
			uploadFiles = uploadService.getUploadList(uploadRecordId);
		else
			uploadFiles = pendingFiles;
		
		adapter.setData(uploadFiles);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_list);
		setTitle3(R.string.activity_title_upload_list);
		
		uploadRecordId = getIntent().getStringExtra("KEY_UPLOADRE");
		// A missing or empty record id finishes the screen before any view or adapter is set up.
		if (TextUtils.isEmpty(uploadRecordId)) {
			finish();
			return;
		}
		
		ListView listView = (ListView) findViewById(R.id.lv_uploading_list);
		listView.setEmptyView(findViewById(R.id.iv_upload_empty));
		adapter = new UploadListAdapter(this);
		// Cancel, wait and retry map to cancelCurrentUpload, cancelUpload and resumeUpload, each
		// keyed by file id plus record id.
		adapter.setActionListener(new UploadListAdapter.UploadActionListener() {
			@Override
			public void onCancel(UploadFileInfo uploadInfo) {
				if (uploadService != null)
					uploadService.cancelCurrentUpload(uploadInfo.getId(), uploadRecordId);
			}
			
			@Override
			public void onWait(UploadFileInfo uploadInfo) {
				if (uploadService != null)
					uploadService.cancelUpload(uploadInfo.getId(), uploadRecordId);
			}
			
			@Override
			public void onRetry(UploadFileInfo uploadInfo) {
				if (uploadService != null)
					uploadService.resumeUpload(uploadInfo.getId(), uploadRecordId);
			}
		});
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// Both calls share one try. An exception, such as unregistering a receiver that was
			// never registered, is logged instead of crashing teardown.
			unregisterReceiver(uploadReceiver);
			unbindService(serviceConnection);
		} catch (Exception ex) {
			CrashLogger.logException(ex);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pridarix.service.UploadService.ACTION_REFRESH_UPLOAD_LIST");
		filter.addAction("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD");
		registerReceiver(uploadReceiver, filter);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(new Intent(activity, UploadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.logDebug(tag, intent.getAction());
			if ("com.pridarix.service.UploadService.ACTION_REFRESH_UPLOAD_LIST".equals(intent.getAction())
					|| "com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD".equals(intent.getAction()))
				refreshList();
		}
	};
}
