/*
 * Wraps a bound Android service that exposes a remote SIP client interface, so app code can start,
 * bind, query and control it. bindRemoteService binds with a notification in the intent; when the
 * system reports the connection, the binder is turned into the remote interface and stored, and
 * the listener is told on a new thread. Each query or command method takes the shared read lock,
 * forwards to the remote interface if it is present, and otherwise returns a fixed default; an
 * exception from the remote call is logged and also yields the default. Bind, unbind and the
 * connection callbacks change the shared state under the write lock. Callers should bind and wait
 * for onConnected first, since earlier commands are dropped and queries return defaults.
 */
package com.fenlanix.voip.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Surface;

import app.logging.LogUtils;

import com.fenlanix.voip.VoIPCallCallback;
import com.fenlanix.voip.VoIPCaptureCallback;
import com.fenlanix.voip.service.ISipClientRemoteService;
import com.fenlanix.voip.service.VOIPService;
import com.fenlanix.voip.util.CrashLogger;
import com.fenlanix.voip.util.NotificationHelper;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VoIPServiceWrapper {
    /**
     * The application context is kept instead of the one passed in, so the wrapper never holds a
     * shorter-lived context such as an Activity.
     */
    private final Context appContext;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or unbind; forwarding
     * methods test it before each remote call.
     */
    private ISipClientRemoteService remoteService = null;
    /**
     * Non-null from a successful bindService call until unbind, and used as the marker that a bind
     * already exists, so repeated bind calls do nothing.
     */
    private RemoteServiceConnection connection = null;
    /**
     * Static, so every wrapper instance shares this one lock; remote calls run together under the
     * read lock, while bind, unbind and the connection callbacks take the write lock.
     */
    private final static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Read without the lock and invoked from a newly started thread.
     */
    private ConnectionCallback listener = null;

    public VoIPServiceWrapper(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * 远程服务连接处理器
     */
    private class RemoteServiceConnection implements ServiceConnection {
        /**
         * The binder is converted under the write lock so no forwarding method runs while the
         * field changes; onConnected is run on its own thread so listener work does not block the
         * thread delivering this callback.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtils.logInfo("VoIPServiceWrapper", "onServiceConnected");
            lock.writeLock().lock();
            remoteService = ISipClientRemoteService.Stub.asInterface(service);
            lock.writeLock().unlock();

            if (listener != null) {
                new Thread(new Runnable() {
                    public void run() {
                        listener.onConnected();
                    }
                }).start();
            }
        }

        /**
         * Only remoteService is cleared here; connection stays set, so bindRemoteService keeps
         * returning true without binding again, and calls return defaults until the system
         * reconnects.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtils.logInfo("VoIPServiceWrapper", "onServiceDisconnected");
            lock.writeLock().lock();
            remoteService = null;
            lock.writeLock().unlock();
            if (listener != null) {
                new Thread(new Runnable() {
                    public void run() {
                        listener.onDisconnected();
                    }
                }).start();
            }
        }
    }

    /**
     * 连接回调
     */
    public interface ConnectionCallback {
        /**
         * 已连接
         */
        void onConnected();

        /**
         * 已断开连接
         */
        void onDisconnected();
    }

    /**
     * Set this before binding; a listener set after onServiceConnected has run never receives that
     * onConnected.
     */
    public void setListener(ConnectionCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns true at once if a connection already exists, even if the service has not connected
     * yet; otherwise returns the result of bindService.
     */
    public Boolean bindRemoteService() {
        lock.readLock().lock();
        LogUtils.logInfo("VoIPServiceWrapper", "doBindService " + connection);
        if (connection != null) {
            lock.readLock().unlock();
            return true;
        }
        // The read lock must be released before taking the write lock, since a
        // ReentrantReadWriteLock cannot upgrade a held read lock and would block forever.
        lock.readLock().unlock();
        lock.writeLock().lock();
        // Checked again because another thread may have bound in the gap between the two locks.
        if (connection != null) {
            lock.writeLock().unlock();
            return true;
        }
        connection = new RemoteServiceConnection();
        //1、以应用的启动Intent构建PendingIntent
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
        //2、构建 Notification
        Notification notification = NotificationHelper.buildNotification(appContext, pendingIntent, 0,
                "正在会议中", "会议正在进行", "点击返回会议");
        //3、将 Notification 传给服务
        Intent serviceIntent = new Intent(appContext, VOIPService.class);
        // The notification travels inside the bind intent under this key for the service to read.
        serviceIntent.putExtra("grey_notification", notification);
        //4、绑定远程服务
        boolean binded = appContext.bindService(serviceIntent, connection, Context
                .BIND_AUTO_CREATE);
        // On failure the connection is dropped so a later call tries again, and false is returned.
        if (!binded) {
            connection = null;
        }
        lock.writeLock().unlock();
        return binded;
    }

    /**
     * Unlike binding, the notification here opens the caller's intent; account may be null, and
     * the ComponentName comes from VOIPService.startVoipService.
     */
    public ComponentName startService(Intent pending, SipAccount account, boolean fromVoIP) {
        LogUtils.logInfo("VoIPServiceWrapper", "doStartService " + (account != null
                ? account.getUsername() : "account is null"));
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, pending, 0);
        Notification notification = NotificationHelper.buildNotification(appContext, pendingIntent, 0,
                "正在会议中", "会议正在进行", "点击返回会议");
        return VOIPService.startVoipService(appContext, account, notification, fromVoIP);
    }

    /**
     * Same as startService with a null account, which is logged as "account is null".
     */
    public ComponentName startServiceNoAccount(Intent pending, boolean fromVoIP) {
        return startService(pending, null, fromVoIP);
    }

    /**
     * Exceptions are logged, not thrown. The binding is left alone, so a service still bound with
     * BIND_AUTO_CREATE stays alive until unbindRemoteService also runs.
     */
    public void stopService() {
        LogUtils.logInfo("VoIPServiceWrapper", "doStopService");
        Intent serviceIntent = new Intent(appContext, VOIPService.class);
        try {
            appContext.stopService(serviceIntent);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * Returns early with a warning when nothing is bound, so calling this twice is harmless.
     */
    public void unbindRemoteService() {
        lock.readLock().lock();
        if (connection == null) {
            LogUtils.logWarning("VoIPServiceWrapper", "doUnbindService already unbinded ");
            lock.readLock().unlock();
            return;
        }
        lock.readLock().unlock();
        LogUtils.logInfo("VoIPServiceWrapper", "doUnbindService: " + connection);
        try {
            // remoteService is cleared first, so isConnected reports false and forwarding calls
            // stop; connection is then nulled so the next bind builds a fresh connection.
            lock.writeLock().lock();
            remoteService = null;
            if (connection != null) {
                appContext.unbindService(connection);
            }
            connection = null;
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the remote getLineStatus result for callNo, or -3 both when not connected and when
     * the remote call throws.
     */
    public int getCallStatus(int callNo) {
        try {
            lock.readLock().lock();
            return remoteService != null ? remoteService.getLineStatus(callNo)
                    : -3;
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }

        return -3;
    }

    /**
     * Returns the remote getRegisterState value, or 0 when not connected or when the call fails.
     */
    public int getActiveCallCount() {
        try {
            lock.readLock().lock();
            if (remoteService == null) return 0;
            int cnt = remoteService.getRegisterState();
            return cnt;
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }

        return 0;
    }

    /**
     * 获取统计数据，无数据时返回空数组
     */
    public long[] getStatistics() {
        // The finally block means this never returns null: with no connection, a null remote
        // result or an exception, the caller gets new long[0].
        long[] statistics = null;
        try {
            lock.readLock().lock();
            statistics = remoteService != null ? remoteService.getStatistics() : null;
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            if (statistics == null) {
                statistics = new long[0];
            }
            lock.readLock().unlock();
        }

        return statistics;
    }

    /**
     * 发起呼叫，失败返回 -1
     */
    public int inviteCall(String destination, boolean enableVideo) {
        // Returns whatever makeCall returns; -1 is also returned when the remote call throws, not
        // only when the service is disconnected.
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                return remoteService.makeCall(destination, enableVideo);
            } else {
                LogUtils.logWarning("VoIPServiceWrapper", "Invite failed, not yet connected");
                return -1;
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
        return -1;
    }

    /**
     * 是否注册成功
     */
    public boolean isRegistered() {
        // Returns the remote isCalling result; false when disconnected or on failure.
        try {
            lock.readLock().lock();
            return remoteService != null ? remoteService.isCalling() : false;
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
        return false;
    }

    /**
     * 远程是否已连接
     */
    public boolean isConnected() {
        // Checks only that the binder is present and makes no remote call, so it cannot fail.
        lock.readLock().lock();
        boolean isConnected = remoteService != null;
        lock.readLock().unlock();
        return isConnected;
    }

    /**
     * 是否有通话
     */
    public boolean isInCall() {
        // Returns the remote isSpeakerphoneOn result; false when disconnected or on failure.
        try {
            lock.readLock().lock();
            return remoteService != null ? remoteService.isSpeakerphoneOn() : false;
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
        return false;
    }

    /**
     * 是否有来电
     */
    public boolean isRinging() {
        // Returns the remote isSpeakerOn result; false when disconnected or on failure.
        try {
            lock.readLock().lock();
            return remoteService != null ? remoteService.isSpeakerOn() : false;
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
        return false;
    }

    /**
     * 录音
     */
    public void setRecording(boolean enabled) {
        // Forwards the flag to the remote setEchoCancel.
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setEchoCancel(enabled);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 暂停、恢复
     */
    public void setHold(boolean held) {
        // Forwards held to the remote setVideoEnabled.
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setVideoEnabled(held);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 会议信息
     */
    public void sendInstantMessage(String text) {
        // Returns without taking the lock when no service is connected; otherwise the text goes to
        // the remote sendDtmf.
        if (remoteService == null) return;
        try {
            lock.readLock().lock();
            remoteService.sendDtmf(text);
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 挂断
     */
    public void hangUp() {
        // Forwards to the remote hangUpAll; does nothing when disconnected.
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.hangUpAll();
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the remote getNetworkType value, or -1 when disconnected or on failure.
     */
    public int getCallState() {
        try {
            lock.readLock().lock();
            return remoteService != null ? remoteService.getNetworkType() : -1;
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
        return -1;
    }

    /**
     * Forwards payloadType to the remote setTransport.
     */
    public void setPayloadType(int payloadType) {
        lock.readLock().lock();
        try {
            if (remoteService != null) {
                remoteService.setTransport(payloadType);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        lock.readLock().unlock();
    }

    /**
     * The unlocked check skips locking when disconnected; the field is tested again under the lock
     * because it may change in between.
     */
    public void setNetworkType(int networkType) {
        if (remoteService == null) return;

        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setAudioRoute(networkType);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Forwards type, timestamp and text unchanged to the remote sendMessage.
     */
    public void sendInfo(int type, int timestamp, String text) {
        if (remoteService == null) return;

        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.sendMessage(type, timestamp, text);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Forwards quality to the remote setCodec.
     */
    public void setVideoQuality(int quality) {
        if (remoteService == null) return;

        lock.readLock().lock();
        try {
            if (remoteService != null) {
                remoteService.setCodec(quality);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        lock.readLock().unlock();
    }

    public void setAutoAnswer(boolean autoAnswer) {
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setAutoAnswer(autoAnswer);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Forwards volume to the remote setRingtone.
     */
    public void setVolume(int volume) {
        if (remoteService == null) return;

        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setRingtone(volume);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 设置扬声器开/关
     */
    public void setSpeakerOn(boolean enable) {
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setSpeakerOn(enable);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 设置麦克风开/关
     */
    public void setMicrophoneMute(boolean mute) {
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setMicMuted(mute);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Forwards camera to the remote setMicGain.
     */
    public void setCamera(int camera) {
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setMicGain(camera);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A null surface is dropped here before the lock; rect is passed on as given, even if null.
     */
    public void renderVideo(long sessionCallNo, Surface surface, Rect rect) {
        if (remoteService == null || surface == null) return;

        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.renderFrame(sessionCallNo, surface, rect);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 设置视频显示的 Surface
     */
    public void setSurface(Surface surface) {
        // Unlike renderVideo, a null surface is forwarded to setRenderSurface.
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setRenderSurface(surface);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** 设置音频播放模式 */
    public void setAudioMode(int mode) {
        // Forwards mode to the remote answerCall.
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.answerCall(mode);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 设置分辨率，宽或高为 0 时忽略
     */
    public void setResolution(int width, int height) {
        // Only zero is rejected: 1280x0 is dropped, while 1280x720 or a negative size is passed to
        // setLocalPort.
        if (width == 0 || height == 0) return;

        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setLocalPort(width, height);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 设置帧率，仅接受 1 到 120
     */
    public void setFrameRate(int rate) {
        // For example 0 and 121 are dropped, while 30 is passed to the remote setJitterBuffer.
        if (rate <= 0 || rate > 120) return;
        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.setJitterBuffer(rate);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 发送外部命令到远程服务
     */
    public boolean sendExtras(int cmd, Bundle bundle) {
        // Returns the remote sendCommand result, or false when disconnected or when the call
        // throws.
        try {
            lock.readLock().lock();
            return remoteService != null ? remoteService.sendCommand(cmd, bundle) : false;
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
        return false;
    }

    /**
     * 将通话回调传给远程服务
     */
    public void sendCommand(VoIPCallCallback callCallback) {
        // Registers the callback through the remote addVideoCallback; when disconnected it is not
        // registered and nothing is queued.
        if (remoteService == null) return;

        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.addVideoCallback(callCallback);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 将外部采集回调传给远程服务
     */
    public void sendVideoFrame(final VoIPCaptureCallback captureCallback) {
        // Registers the capture callback through the remote addMessageCallback; nothing is kept
        // when disconnected.
        if (remoteService == null) return;

        try {
            lock.readLock().lock();
            if (remoteService != null) {
                remoteService.addMessageCallback(captureCallback);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            lock.readLock().unlock();
        }
    }
}
