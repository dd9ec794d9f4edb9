/*
 * Bound service that ties the AirPlayManager singleton to its own lifetime: onCreate initializes
 * the manager and listens for connectivity changes, and onDestroy releases it. JmDNS is started
 * while Wi-Fi reports an SSID and stopped otherwise. Callers get the instance through LocalBinder
 * and use startCapture to snapshot a view 300 ms later on the Timer thread and send it as the
 * newest frame.
 */
package com.fenlanix.apl.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import f.g.a.callback.ServiceStateListener;
import app.logging.BitmapUtils;
import app.logging.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AirPlay镜像服务
 * */
public class AirPlayService extends Service {

	private final String TAG = AirPlayService.class.getSimpleName();

	private final LocalBinder binder = new LocalBinder();

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				String ssid = NetworkUtils.getWifiSsid(context);
				// A non-empty SSID counts as being on Wi-Fi. startJmdns returns early when JmDNS
				// is already running, so repeated broadcasts do not create a second instance.
				if (!TextUtils.isEmpty(ssid)) {
					AirPlayManager.getInstance().startJmdnsAsync();
				} else {
					AirPlayManager.getInstance().stopJmdnsAsync();
				}
			}
		}
	};

	/**
	 * Does nothing.
	 */
	public static void warmUp(Context context) {
	}

	/**
	 * Single background thread for captures. It is cancelled in onDestroy, after which schedule
	 * would throw IllegalStateException.
	 */
	private final Timer timer = new Timer();
	private boolean registered = false;
	private TimerTask pendingCapture = null;

	public void disconnectDevice() {
		AirPlayManager.getInstance().disconnect();
	}

	public void dismissDeviceDialog() {
		AirPlayManager.getInstance().dismissDialog();
	}

	public void startCapture(View view) {
		// Cancels the previous pending capture, so only the latest request runs, once, 300 ms
		// later.
		cancelCapture();
		pendingCapture = new CaptureTask(view);
		timer.schedule(pendingCapture, 300);
	}

	/**
	 * 显示AirPlay设备选择对话框
	 * */
	public void showDevicePicker(Context context, ServiceStateListener listener) {
		AirPlayManager.getInstance().showDevicePicker(context, listener);
	}

	public void cancelCapture() {
		if (pendingCapture != null) {
			pendingCapture.cancel();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AirPlayManager.getInstance();
		// init has to run before discovery, because the manager reads its preferences and context
		// from it.
		AirPlayManager.getInstance().init(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intentFilter);
		registered = true;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the capture thread before the manager is released.
		timer.cancel();
		AirPlayManager.getInstance().release();
		try {
			// unregisterReceiver throws for a receiver that is not registered; the flag and the
			// catch keep onDestroy going.
			if (registered) {
				unregisterReceiver(connectivityReceiver);
			}
		} catch (Exception ex) {
			Log.e(TAG, "onDestroy: ", ex);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public class LocalBinder extends Binder {

		public AirPlayService getService() {
			return AirPlayService.this;
		}
	}

	private class CaptureTask extends TimerTask {

		/**
		 * A weak reference, so a capture still waiting on the timer does not keep the view alive.
		 */
		private WeakReference<View> viewRef;

		public CaptureTask(View view) {
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void run() {
			View view = viewRef.get();
			// Skips the capture when no stream is running, before any bitmap is made.
			if (!AirPlayManager.getInstance().isQueueRunning()) {
				return;
			}
			if (view == null || !view.isShown()) {
				return;
			}
			Bitmap bmp = null;
			try {
				bmp = BitmapUtils.captureView(view);
				byte[] chunk = BitmapUtils.bitmapToBytes(bmp);
				if (chunk != null && chunk.length != 0) {
					// Drops any frames still queued, so the receiver gets this newest one next.
					AirPlayManager.getInstance().clearFrameQueue();
					AirPlayManager.getInstance().pushFrame(chunk);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Recycled in finally, so the bitmap's pixels are freed even when conversion or
				// the push throws.
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
		}
	}

}
