/*
 * Connects a camera to the remote VoIP client. openCamera creates or reopens a CameraController
 * for capture id 1 (front) or 2 (back). Each encoded frame goes to
 * SipClientRemoteStub.writeCameraData, while open results, frame sizes and closing are reported
 * through a VoIPCaptureCallback. Camera control and most callbacks are posted to a handler on the
 * service's main looper, but size events run on a new thread. cameraConfig and cameraStart only
 * log; a camera opens only through openCamera.
 */
package com.fenlanix.voip.service;

import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Surface;

import app.logging.LogUtils;
import com.fenlanix.voip.ISipClientCamera;
import com.fenlanix.voip.VoIPCaptureCallback;
import com.fenlanix.voip.camera.CameraController;
import com.fenlanix.voip.util.CrashLogger;
import com.fenlanix.voip.video.VideoEncoder;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

public class SipClientCamera implements ISipClientCamera, VideoEncoder.FrameCallback {

    private final String tag = SipClientCamera.class.getSimpleName();
    private SipClientRemoteStub remoteStub = null;
    private VoIPCaptureCallback remoteCallback = null;

    /**
     * Maximum encode size, 720x1280 by default. It is applied on every successful open and updated
     * by setResolution.
     */
    private int width = 720;
    private int height = 1280;
    private int frameRate = 30;

    private CameraController cameraCapture;
    private VOIPService service;
    /**
     * Bound to the service's main looper; it serialises bitrate and refresh requests and the
     * callback posts.
     */
    private Handler handler;
	/**
	 * Kept so that a camera opened later still receives a surface set earlier; closeCamera clears
	 * it.
	 */
	private Surface surface;

    SipClientCamera(VOIPService service, SipClientRemoteStub stub) {
        this.remoteStub = stub;
        this.service = service;
        this.handler = new Handler(this.service.getMainLooper());
    }

    private void runOnMainThread(Runnable r) {
        handler.post(r);
    }

    /**
     * Maps the controller's camera id back to a capture id: 1 stays 1, 0 becomes 2, and any other
     * id is dropped. For example, camera 0 reporting 640x480 yields onCaptureSize(2, 640, 480),
     * sent from a newly started thread.
     */
    private void notifyCameraEvent(int w, int h) {
        int id = cameraCapture != null ? cameraCapture.getCameraId() : -1;
        if (id == -1) return;
        int captureId = id == 1 ? 1 : id == 0 ? 2 : -1;
        if (captureId < 0) return;

        if (remoteCallback != null) {
            final int _captureId = captureId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        remoteCallback.onCaptureSize(_captureId, w, h);
                    } catch (RemoteException ex) {
                        CrashLogger.logException(ex);
                    }
                }
            }).start();
        }
    }

    /**
     * Skipped entirely when no callback is set at call time; otherwise setCaptureEnabled is posted
     * to the main thread.
     */
    private void notifyOpenResult(final int captureId, final boolean b) {
        if (remoteCallback == null)
            return;

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    remoteCallback.setCaptureEnabled(captureId, b);
                } catch (RemoteException ex) {
                    CrashLogger.logException(ex);
                }
            }
        });
    }

    @Override
    public void onEncodedFrame(ByteBuffer buffer, int bufferSize, long pts, boolean keyFrame) {
        remoteStub.writeCameraData(buffer, bufferSize, pts, System.currentTimeMillis(), keyFrame);
    }

    @Override
    public void cameraConfig(int type, int width, int height, int frameRate) {
        LogUtils.logInfo(tag, "cameraConfig type=" + type + ",width=" + width + ",height=" + height + ",fps=" + frameRate);
    }

    /**
     * Returns 0 when no controller exists.
     */
    @Override
    public int cameraGetBitrate() {
        if (cameraCapture != null)  {
            return cameraCapture.getBitrate();
        } else {
            return 0;
        }
    }

    @Override
    public void cameraRefresh() {
        LogUtils.logInfo(tag, "cameraRefresh");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCapture != null && cameraCapture.isOpened()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        cameraCapture.flushEncoder();
                    }
                }
            }
        });
    }

    @Override
    public void cameraSetBitrate(final int bitrate) {
        // The open check is repeated inside the runnable, because the camera may be closed between
        // posting and running.
        if (cameraCapture != null && cameraCapture.isOpened()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logInfo(tag, "setBitrate " + bitrate);
                    if (cameraCapture != null && cameraCapture.isOpened()) {
                        cameraCapture.setBitrate(bitrate);
                    }
                }
            });
        }
    }

    @Override
    public void cameraStart(int type, int width, int height, int frameRate) {
        LogUtils.logInfo(tag, "cameraStart type=" + type + ",width=" + width + ",height=" + height + ",fps=" + frameRate);
    }

    @Override
    public void cameraStop() {
        LogUtils.logInfo(tag, "cameraStop");
        closeCamera();
    }

    /**
     * Clears the surface, detaches the size listener before release2 so no size event follows,
     * drops the controller, and then reports onFrame with the capture id. Any exception is logged
     * and swallowed, so an exception midway can leave the controller in place.
     */
    public void  closeCamera() {
        try {
            surface = null;
            if (cameraCapture != null) {
                final int id = cameraCapture.getCameraId();
                // Computed before the release, since the controller is gone afterwards; it uses
                // the same 1→1, 0→2 mapping as notifyCameraEvent.
                final int cameraId = id == 1 ? 1 : id == 0 ? 2 : -1;

                cameraCapture.setFrameSizeListener(null);
                cameraCapture.release2();
                cameraCapture = null;

                if (remoteCallback != null) {
                    if (cameraId != -1) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    remoteCallback.onFrame(cameraId);
                                } catch (RemoteException ex) {
                                    CrashLogger.logException(ex);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            CrashLogger.logException(ex);
        }
    }

    /**
     * Only capture ids 1 and 2 are accepted; anything else throws InvalidParameterException. The
     * first call creates a controller, and later calls reuse it: they switch cameras when the
     * facing differs and reopen otherwise. The outcome is returned and also reported through
     * setCaptureEnabled.
     */
    boolean openCamera(int captureId, int w, int h, final int fps) {
        int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        if (captureId == 1) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else if (captureId == 2) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            throw new InvalidParameterException("invalid captureId " + captureId);
        }

        LogUtils.logDebug(tag, "openCamera: " + captureId + " facing " + cameraId + ", w " + w + ", h " + h + " fps " + fps);

        if (cameraCapture == null) {
            cameraCapture = new CameraController(service, cameraId, w, h, fps);
            // On failure the new controller is discarded, so the next call builds a fresh one.
            if (cameraCapture.open() == false) {
                LogUtils.logWarning(tag, "openCamera: failed");
                notifyOpenResult(captureId, false);
                cameraCapture.setFrameSizeListener(null);
                cameraCapture = null;
                return false;
            }
            // The requested w and h went to the constructor; the configured width and height cap
            // the encode size.
            cameraCapture.setMaxEncodeSize(this.width, this.height);
            cameraCapture.setEncodeCallback(this);
            notifyOpenResult(captureId, true);
			
			// Passes on a surface that was set before any camera existed.
			if (surface != null) {
                cameraCapture.setSurface(surface);
			}
            cameraCapture.setFrameSizeListener(new CameraController.FrameSizeListener() {
                @Override
                public void onFrameSize(int w, int h) {
                    notifyCameraEvent(w, h);
                }
            });
            return true;
        } else {
            boolean reopenSucceed;
            // For example, with the back camera open, a request for capture id 1 compares facing 1
            // with 0 and calls switchCamera.
            if (cameraCapture.getFacing() != cameraId) {
                reopenSucceed = cameraCapture.switchCamera();
            } else {
                reopenSucceed = cameraCapture.open();
			}

            if (reopenSucceed) {
                cameraCapture.setEncodeSize(w, h);
                cameraCapture.setMaxEncodeSize(this.width, this.height);
                notifyOpenResult(captureId, true);
                cameraCapture.setFrameSizeListener(new CameraController.FrameSizeListener() {
                    @Override
                    public void onFrameSize(int w, int h) {
                        notifyCameraEvent(w, h);
                    }
                });
            } else {
                LogUtils.logWarning(tag, "openCamera: failed");
                // Unlike a failed first open, the controller is kept here, so a later call retries
                // on the same instance.
                cameraCapture.setFrameSizeListener(null);
                notifyOpenResult(captureId, false);
            }
            return reopenSucceed;
        }
    }

    public void setRemoteCallback(VoIPCaptureCallback callback) {
        remoteCallback = callback;
    }

    void setFrameRate(int rate) {
        frameRate = rate;
        if (cameraCapture != null) {
            cameraCapture.setFrameRate(rate);
        }
    }

    void setResolution(int w, int h) {
        width = w;
        height = h;
        if (cameraCapture != null) {
            cameraCapture.setMaxEncodeSize(w, h);
        }
    }

    /**
     * Not stored: without a controller the rotation is discarded.
     */
    void setDisplayRotation(int val) {
        if (cameraCapture != null) {
            cameraCapture.setDisplayRotation(val);
        }
    }

    void setSurface(Surface surface) {
        this.surface = surface;
        if (this.cameraCapture != null) {
            this.cameraCapture.setSurface(this.surface);
        }
    }

    /**
     * Requires a controller from a successful openCamera, since cameraCapture is dereferenced
     * directly.
     */
    void activate() {
        cameraCapture.setRecording(true);
    }
}
