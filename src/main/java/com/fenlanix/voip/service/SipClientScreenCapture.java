/*
 * The screen-sharing counterpart of the camera bridge. It drives a ScreenCapture built from the
 * result code and Intent passed to startCapture, forwards encoded frames through the same
 * writeCameraData path, and reports to the callback with capture id 3. The ScreenCapture is
 * created by the first successful startCapture and reused after that. cameraStop and stopCapture
 * both release it without clearing the field, and only stopCapture reports onFrame(3).
 */
package com.fenlanix.voip.service;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;

import app.logging.LogUtils;
import com.fenlanix.voip.ISipClientCamera;
import com.fenlanix.voip.VoIPCaptureCallback;
import com.fenlanix.voip.screen.ScreenCapture;
import com.fenlanix.voip.util.CrashLogger;
import com.fenlanix.voip.video.VideoEncoder;

import java.nio.ByteBuffer;

public class SipClientScreenCapture implements ISipClientCamera, VideoEncoder.FrameCallback {
    private final String tag = SipClientScreenCapture.class.getSimpleName();
    private SipClientRemoteStub remoteStub = null;
    private VoIPCaptureCallback remoteCallback = null;

    /**
     * Maximum capture size, 720x1280 by default, applied after a new capture starts and by
     * setResolution.
     */
    private int width = 720;
    private int height = 1280;
    private int frameRate = 15;
    private VOIPService service;
    private ScreenCapture screenCapture;

    SipClientScreenCapture(VOIPService service, SipClientRemoteStub stub) {
        this.remoteStub = stub;
        this.service = service;
    }

    /**
     * Creates a new Handler on the service's main looper for each post.
     */
    private void runOnMainThread(Runnable r) {
        Handler handler = new Handler(service.getMainLooper());
        handler.post(r);
    }

    @Override
    public void onEncodedFrame(ByteBuffer buffer, int bufferSize, long pts, boolean keyFrame) {
        remoteStub.writeCameraData(buffer, bufferSize, pts, System.currentTimeMillis(), keyFrame);
    }

    @Override
    public void cameraConfig(int type, int width, int height, int frameRate) {
        LogUtils.logInfo(tag, "capture type=" + type + ",width=" + width + ",height=" + height + ",fps=" + frameRate);
    }

    @Override
    public int cameraGetBitrate() {
        // Answers with the capturer's getEncodedBytes value, or 0 before any capture exists.
        if (screenCapture != null) {
            return screenCapture.getEncodedBytes();
        } else {
            return 0;
        }
    }

    @Override
    public void cameraRefresh() {
        LogUtils.logInfo(tag, "capture refresh");
        // Unlike the camera version, this runs on the calling thread and only while capturing on
        // KitKat or later.
        if (screenCapture != null && screenCapture.isCapturing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                screenCapture.stopEncoder();
            }
        }
    }

    @Override
    public void cameraSetBitrate(int bitrate) {
        // A bitrate request becomes a resolution adaptation, and only while capturing.
        if (screenCapture != null && screenCapture.isCapturing()) {
            screenCapture.adaptResolution(bitrate);
        }
    }

    @Override
    public void cameraStart(int type, int width, int height, int frameRate) {
        LogUtils.logInfo(tag, "capture Start type=" + type + ",width=" + width + ",height=" + height + ",fps=" + frameRate);
    }

    @Override
    public void cameraStop() {
        LogUtils.logInfo(tag, "cameraStop");
        // Does nothing without a prior successful startCapture. The instance is not cleared here,
        // so the next startCapture reuses it.
        if (screenCapture != null) {
            screenCapture.release();
        }
    }

    public void setRemoteCallback(VoIPCaptureCallback callback) {
        remoteCallback = callback;
    }

    void setFrameRate(int rate) {
        frameRate = rate;
        if (screenCapture != null) {
            screenCapture.setFrameRate(rate);
        }
    }

    void setResolution(int w, int h) {
        width = w;
        height = h;
        if (screenCapture != null) {
            screenCapture.setMaxSize(w, h);
        }
    }

    /**
     * If a capturer exists, it is restarted with the new result and true is returned without
     * checking that restart. Otherwise a new one is built from the Intent extras; if it fails to
     * start it is discarded and false is returned.
     */
    public boolean startCapture(int resultCode, Intent data) {

        if (screenCapture != null) {
            screenCapture.startCapture(resultCode, data);
            return true;
        }

        // Missing extras default to 360x640 at 30 fps.
        int w = data.getIntExtra("width", 360);
        int h = data.getIntExtra("height", 640);
        int fps = data.getIntExtra("fps", 30);

        screenCapture = new ScreenCapture(service, w, h, fps);
        if (screenCapture.startCapture(resultCode, data) == false) {
            LogUtils.logWarning(tag, "ScreenCaptrue start failed");
            screenCapture = null;
            return false;
        }
        // Frames reach onEncodedFrame only after the listener is registered here, once the size
        // cap is in place.
        screenCapture.setMaxSize(width, height);
        screenCapture.setListener(this);

        // capture id 3: screen
        if (remoteCallback != null) {
            // The size is read now, before the post, so the runnable reports the size at start.
            final ScreenCapture.Size size = screenCapture.getCaptureSize();
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        remoteCallback.setCaptureEnabled(3, true);
                        remoteCallback.onCaptureSize(3, size.width, size.height);
                    } catch (RemoteException ex) {
                        CrashLogger.logException(ex);
                    }
                }
            });

        } else {
            // The callback was null when checked, but the runnable checks again because one may be
            // set before it runs; in that case it reports the capture as disabled.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (remoteCallback == null) {
                        return;
                    }
                    try {
                        remoteCallback.setCaptureEnabled(3, false);
                    } catch (RemoteException ex) {
                        CrashLogger.logException(ex);
                    }
                }
            });
        }

        return true;
    }

    /**
     * Calls startRecordingAsync on an existing capturer; does nothing if none was ever started.
     */
    public void pauseCapture() {
        if (screenCapture != null) {
            screenCapture.startRecordingAsync();
        }
    }

    /**
     * Releases the capturer but keeps the instance, so a later startCapture takes the reuse
     * branch. onFrame(3) is posted only when a callback is set.
     */
    public void stopCapture() {
        if (screenCapture != null) {
            screenCapture.release();

            if (remoteCallback != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            remoteCallback.onFrame(3);
                        } catch (RemoteException ex) {
                            CrashLogger.logException(ex);
                        }
                    }
                });
            }
        }
    }
}
