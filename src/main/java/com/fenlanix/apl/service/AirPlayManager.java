/*
 * Discovers AirPlay receivers on the local network with JmDNS and streams captured frames to the
 * one the user picks. init must run first: it supplies the context used to find the local address
 * and the preferences read when a service resolves, and it takes a multicast lock. JmDNS callbacks
 * fill the services map, and a debounced task on the handler refreshes the picker dialog from that
 * map. Picking a device sets selectedServiceName and starts FrameQueue on its own thread.
 * pushFrame then wraps each frame in a PhotoUploadTask carrying the current sessionId, and
 * disconnect and release send a stop-session request for that session.
 */
package com.fenlanix.apl.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import app.airplay.AirPlayDialog;
import f.g.a.callback.ServiceStateListener;
import f.g.a.callback.ErrorCallback;
import app.airplay.mirror.net.NetUtils;
import f.g.a.stop.StopSessionTask;
import f.g.a.upload.PhotoUploadTask;
import app.logging.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * AirPlay 管理类，管理子服务发现
 * */
public class AirPlayManager {

	private final String TAG = AirPlayManager.class.getSimpleName();

	private static AirPlayManager instance;

	//for discovery airplay
	private JmDNS jmDNS;

	private final ArrayList<StateListener> listeners = new ArrayList<>();
	/**
	 * Resolved receivers keyed by ServiceInfo.getKey(). JmDNS listener callbacks write it, while
	 * the dialog refresh and pushFrame read it, hence the concurrent map.
	 */
	private final Map<String, ServiceEntry> services = new ConcurrentHashMap<>();
	private final Object lock = new Object();

	private Context context;
	private SharedPreferences prefs;

	/**
	 * Key into services of the receiver that frames go to; while it is null, pushFrame and
	 * stopAirplayDisplay do nothing.
	 */
	private String selectedServiceName = null;

	/**
	 * Built with no Looper argument, so it posts to the looper of the thread that first calls
	 * getInstance, and the dialog refresh runs there.
	 */
	private Handler handler = new Handler();
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Becomes true only when startDiscovery adds the listener, and is cleared by stopJmdns or
	 * disconnect; the dialog is built with this value.
	 */
	private boolean searching = false;
	/**
	 * Counts failures with status 412 since the last success; onSuccess resets it to zero.
	 */
	private int errorCount = 0;

	private AirPlayDialog dialog = null;

	/**
	 * Pushes the current selection and service list into the picker, but only while it is visible.
	 */
	private Runnable refreshDialogTask = new Runnable() {
		@Override
		public void run() {
			if (dialog != null && dialog.isShowing()) {
				dialog.updateDevices(selectedServiceName, getServices());
			}
		}
	};

	//已经发现服务监听器
	private ServiceListener serviceListener = new ServiceListener() {

		@Override
		public void serviceRemoved(ServiceEvent event) {
			LogUtils.logInfo(TAG, "Removed AirPlay service: " + event.getName());
			services.remove(event.getInfo().getKey());
			// If the selected receiver goes away, the selection is cleared so that pushFrame drops
			// frames rather than looking up an entry that no longer exists.
			if (selectedServiceName != null && TextUtils.equals(selectedServiceName, event.getInfo().getKey())) {
				selectedServiceName = null;
			}
			// Cancels any pending refresh and schedules one 100 ms out, so a burst of add and
			// remove events yields a single dialog update.
			handler.removeCallbacks(refreshDialogTask);
			handler.postDelayed(refreshDialogTask, 100);
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onServiceRemoved();
			}
		}

		@Override
		public void serviceAdded(final ServiceEvent event) {
			LogUtils.logInfo(TAG, "Found AirPlay service getName: " + event.getInfo().getName());
			// request the service details in the background
			new Thread() {
				@Override
				public void run() {
					// Reads the field once, because stopJmdns may null it from another thread; the
					// local copy keeps the null check and the call on the same instance.
					JmDNS dns = AirPlayManager.this.jmDNS;
					if (dns != null) {
						// Asks for the full record with a 1000 ms timeout, off the callback
						// thread; the resolved entry arrives later through serviceResolved, not
						// here.
						dns.requestServiceInfo(event.getType(), event.getName(), 1000);
					} else {
						LogUtils.logError(TAG, "Error: jmdns is null!");
					}
				}
			}.start();
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			LogUtils.logInfo(TAG, "Resolved AirPlay service getInfo: " + event.getName());
			String key =event.getInfo().getKey();
			// A known key only refreshes its last-seen time. The null branch covers an entry
			// removed between containsKey and get, which is then added again.
			if (services.containsKey(key)) {
				ServiceEntry itemInfo = services.get(key);
				if (itemInfo != null) {
					itemInfo.updateLastSeen(System.currentTimeMillis());
				} else {
					services.put(key, new ServiceEntry(event.getInfo(),  System.currentTimeMillis()));
				}
			} else {
				services.put(key, new ServiceEntry(event.getInfo(),  System.currentTimeMillis()));
			}
			handler.removeCallbacks(refreshDialogTask);
			handler.postDelayed(refreshDialogTask, 100);
			//select at first time
			if (selectedServiceName == null) {
				// Restores the stored choice: a receiver becomes selected only if its key equals
				// the saved selectedService value, and only while nothing else is selected.
				String selectedName = prefs.getString("selectedService", null);
				if (selectedName != null && selectedName.equals(event.getInfo().getKey())) {
					selectedServiceName = selectedName;
				}
			}
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onServiceAdded();
			}
		}
	};


	/**
	 * Identifies the streaming session to the receiver; each upload and each stop-session request
	 * carries the value current when it is built.
	 */
	private String sessionId = UUID.randomUUID().toString();

	private ErrorCallback sendCallback = new ErrorCallback() {
		@Override
		public void onError(Exception e) {
			// An exception from a send stops the whole queue, not just this frame, and then tells
			// each StateListener.
			LogUtils.logError(TAG, "airplay send onError");
			// stop sending after an error
			stopFrameQueue();
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onSendError();
			}
		}

		@Override
		public void onFailure(int statusCode, String reason) {
			LogUtils.logWarning(TAG, "airplay send onFailure " + statusCode);
			if (statusCode == 412) {
				// after more than 10 responses with 412, start a new session
				errorCount++;
				// Example: the eleventh 412 in a row makes errorCount 11, which is above 10, so a
				// new session id is made. errorCount is not reset here, so each further 412 makes
				// another id until a success.
				if (errorCount > 10) {
					regenerateSessionId();
				}
			}
		}

		@Override
		public void onSuccess() {
			LogUtils.logDebug(TAG, "airplay send onSuccess");
			errorCount = 0;
		}
	};

	private FrameQueue frameQueue = new FrameQueue();

	private void startDiscovery() {
		// With JmDNS up, the listener is removed before it is added again, so it is registered
		// once and discovery restarts.
		if (isJmdnsRunning()) {
			jmDNS.removeServiceListener("_airplay._tcp.local.", serviceListener);
			jmDNS.addServiceListener("_airplay._tcp.local.", serviceListener);
			searching = true;
		} else {
			LogUtils.logWarning(TAG, "warn:jmdns not ready, can not refresh");
			// Without JmDNS this only starts it in the background. No listener is added and
			// searching stays false, so discovery waits for a later call.
			startJmdnsAsync();
		}
	}


	private void regenerateSessionId() {
		sessionId = UUID.randomUUID().toString();
	}

	private void startJmdns() {
		// Shares lock with stopJmdns, so a start and a stop running on separate background threads
		// cannot interleave.
		synchronized (lock) {
			if (isJmdnsRunning()) {
				LogUtils.logWarning(TAG, "warn:dns is running");
				return;
			}
			final InetAddress inetAddress = NetUtils.getLocalInetAddress(context);
			// With no local address no JmDNS is created, and isJmdnsRunning stays false.
			if (inetAddress == null) {
				LogUtils.logWarning(TAG, "Error: Unable to get local IP address");
				return;
			}
			try {
				LogUtils.logInfo(TAG, "execute start jmDNS");
				jmDNS = JmDNS.create(inetAddress);
				LogUtils.logInfo(TAG, "Using local address " + inetAddress.getHostAddress());
			} catch (IOException e) {
				// On failure jmDNS stays null, so a later startJmdnsAsync can try again.
				LogUtils.logException(e);
			}
		}
	}


	/**
	 * 初始化视频传输线程
	 * */
	private void startMirror() {
		// Stopping first sets the running flag to false; otherwise run on the new thread would
		// return at once.
		stopFrameQueue();
		new Thread(frameQueue).start();
	}

	private void stopJmdns() {
		synchronized (lock) {
			if (!isJmdnsRunning()) {
				return;
			}
			try {
				LogUtils.logInfo(TAG, "execute stop jmDNS");
				jmDNS.removeServiceListener("_airplay._tcp.local.", serviceListener);
				searching = false;
				jmDNS.close();
				LogUtils.logInfo(TAG, "stop jmDNS end");
			} catch (Exception ex) {
				LogUtils.logException(ex);
			} finally {
				// Cleared even when close throws, so isJmdnsRunning reports false and a restart
				// can create a fresh instance.
				jmDNS = null;
			}
		}
	}

	private void stopAirplayDisplay() {
		if (TextUtils.isEmpty(selectedServiceName)) {
			return;
		}
		LogUtils.logDebug(TAG, "stopAirplayDisplay");
		// Needs the selected entry to still be in services, which is why disconnect and release
		// call this before clearing the map. The stop request goes out on its own thread with the
		// current sessionId.
		ServiceEntry info = services.get(selectedServiceName);
		if (info != null) {
			new Thread(new StopSessionTask(sessionId, info.getInfo(), null)).start();
		}
	}

	private void stopFrameQueue() {
		if (frameQueue.isRunning()) {
			frameQueue.stop();
		}
	}

	public static AirPlayManager getInstance() {
		// Created lazily on the first call. release sets instance to null, so the next call builds
		// a new manager that needs init again.
		if (instance == null) {
			instance = new AirPlayManager();
		}
		return instance;
	}

	private AirPlayManager() {
	}

	/**
	 * whether the frame queue is running
	 */
	public boolean isQueueRunning() {
		return frameQueue.isRunning();
	}


	/**
	 * 推送视频帧
	 */
	public void pushFrame(byte[] data) {
		// Frames are dropped, not buffered, when they are empty, when the queue is stopped, when
		// nothing is selected, or when the selected key has no entry; only the last case logs
		// nothing.
		if (data == null || data.length == 0) {
			LogUtils.logWarning(TAG, "source not be null or empty");
			return;
		}

		if (!frameQueue.isRunning()) {
			LogUtils.logWarning(TAG, "queue is not running");
			return;
		}

		if (TextUtils.isEmpty(selectedServiceName)) {
			LogUtils.logError(TAG, "device has not been selected");
			return;
		}
		ServiceEntry info = services.get(selectedServiceName);
		if (info != null) {
			LogUtils.logDebug(TAG, "add source to queue : " + data.length);
			// FrameQueue holds at most five tasks and evicts the oldest when it is full.
			frameQueue.enqueue(new PhotoUploadTask(data, sessionId, info.getInfo(), "None", sendCallback));
		}
	}

	public void release() {
		dismissDialog();
		// Runs before services.clear, because it looks up the selected entry there.
		stopAirplayDisplay();
		services.clear();
		listeners.clear();
		stopJmdnsAsync();
		if (multicastLock != null) {
			// The lock was acquired once in init with reference counting, so this single release
			// balances it.
			multicastLock.release();
		}
		if (frameQueue != null) {
			frameQueue.stop();
		}
		instance = null;
	}

	public void showDevicePicker(Context context, final ServiceStateListener listener) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Wraps the caller's listener: the manager reacts to each event first, then forwards it.
		dialog = new AirPlayDialog(context, searching, new ServiceStateListener() {
			@Override
			public void onServiceResolved(ServiceInfo serviceInfo) {
				// Picking a receiver selects it by key and restarts the frame queue thread.
				selectedServiceName = serviceInfo.getKey();
				startMirror();
				if (listener !=  null) {
					listener.onServiceResolved(serviceInfo);
				}
			}

			@Override
			public void onStateChanged(boolean on) {
				// Turning the switch on re-registers discovery. Turning it off runs disconnect,
				// which leaves JmDNS running.
				if (on) {
					startDiscovery();
				} else {
					disconnect();
				}
				if (listener !=  null) {
					listener.onStateChanged(on);
				}
			}
		});
		// Filled with the current list right away; later changes arrive through refreshDialogTask.
		dialog.updateDevices(selectedServiceName, getServices());
		dialog.show();
	}

	/**
	 * 开始搜索Airplay设备
	 * */
	public void startJmdnsAsync() {
		new Thread() {
			@Override
			public void run() {
				AirPlayManager.this.startJmdns();
			}
		}.start();
	}

	/**
	 * 停止搜索Airplay设备
	 * */
	public void stopJmdnsAsync() {
		new Thread() {
			@Override
			public void run() {
				AirPlayManager.this.stopJmdns();
			}
		}.start();
	}

	public void clearFrameQueue() {
		if (frameQueue.isRunning()) {
			frameQueue.clear();
		}
	}

	/**
	 * 断开连接Airplay设备
	 * */
	public void disconnect() {
		stopFrameQueue();
		// Sends the stop-session request while the selected entry is still in services; the map is
		// cleared only afterwards.
		stopAirplayDisplay();
		selectedServiceName = null;
		searching = false;
		services.clear();
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	protected Collection<ServiceEntry> getServices() {
		// Live view of the concurrent map, so it reflects later adds and removes.
		return services.values();
	}

	public void init(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("AndroidAirPlay.io", 0);
		// The multicast lock lets the Wi-Fi stack deliver multicast packets to JmDNS; it is
		// acquired here and released in release.
		WifiManager wifi = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifi != null ? wifi.createMulticastLock("JmDNSLock") : null;
		if (multicastLock != null) {
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();
		}
	}

	public boolean isJmdnsRunning() {
		return jmDNS != null;
	}


	/**
	 * Notified on discovery changes and on send errors; release empties the list.
	 */
	public interface StateListener {
		/**
		 * 发现Service
		 * */
		void onServiceAdded();

		/**
		 * 解除Service
		 * */
		void onServiceRemoved();

		/**
		 * 发送出错
		 * */
		void onSendError();
	}
}
