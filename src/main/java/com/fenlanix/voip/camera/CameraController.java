/*
 * Drives a legacy Android Camera preview into an OpenGL SurfaceRender and a video encoder thread.
 * The constructor stores the target size, frame rate and facing, reads the display rotation and
 * picks a camera id. open() then opens the device and applies parameters. startPreview runs on the
 * render thread once setSurface has built the renderer. Each frame the renderer reports to
 * onFrameAvailable, which sends the preview size to the listener once, advances the recording
 * state machine and hands the texture to the encoder. cameraLock guards opening, release,
 * switching and resizing, and an orientation listener re-targets the encoder output when the
 * device turns.
 */
package com.fenlanix.voip.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.os.Build;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.fenlanix.voip.multipass.BeautyRenderer;
import com.fenlanix.voip.util.CrashLogger;
import com.fenlanix.voip.util.UncaughtExceptionChain;
import com.fenlanix.voip.video.SurfaceRender;
import com.fenlanix.voip.video.VideoEncoder;
import com.fenlanix.voip.video.VideoEncoderThread;
import com.fenlanix.voip.video.VideoRender;

import app.logging.LogUtils;

import java.util.List;

/**
 * Manages Camera preview.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class CameraController implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Fed by onFrameAvailable with the raw preview width and height, once per period in which
     * lastSize has zero width.
     */
    public interface FrameSizeListener {
        /**
         * Called with the camera preview size once frames arrive.
         */
        void onFrameSize(int width, int height);
    }

    private final String tag = CameraController.class.getSimpleName();
    /**
     * -1 means no camera is chosen or open. Every release and failure path sets it back to -1, and
     * onFrameAvailable drops frames while it holds that value.
     */
    private int cameraId = -1;
    /**
     * Upper bound on the encode area. setBitrate doubles the resolution only while the doubled
     * area stays within maxWidth * maxHeight, which is 921600 pixels by default.
     */
    private int maxWidth = 720, maxHeight = 1280;
    private Camera camera = null;
    /**
     * Reused by every getCameraInfo call in chooseCamera, so it ends up describing the camera
     * where that loop stopped. The rotation helpers and buildFrameInfo read it.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private int facing;
    /**
     * Target encode size: width comes from the constructor's onSize argument, height from
     * targetSize, and setEncodeSize or setBitrate can change them later.
     */
    private int height, width;
    /**
     * A zero width marks that frameSizeListener has not yet been told the current preview size.
     * open, release2 and switchCamera reset it so the next frame reports again.
     */
    private Dimensions lastSize = new Dimensions(0,0);
    private int frameRate;
    private boolean continuousFocus;
    private SurfaceRender surfaceRender;
    private BeautyRenderer filter;

    private SurfaceRender.ScaleType scaleType;
    private VideoEncoderThread encoder;
    private VideoEncoder.FrameCallback encodeCallback;
    /**
     * Written by setRecording from any thread and read per frame in updateRecording. It starts
     * true, so encoding begins with the first frame.
     */
    private volatile boolean recording;
    private Context context;

    /**
     * Holds the uncaught-exception handler installed by open. Each path that drops the camera
     * calls restoreHandler.
     */
    private UncaughtExceptionChain cameraThread = new UncaughtExceptionChain();
    private boolean previewStarted;
    private final Object cameraLock = new Object();
    /**
     * State for updateRecording: 0 means the encoder still has to be configured and started, 1
     * means recording, and 2 means the encoder must be given the current EGL context. Any other
     * value throws.
     */
    private volatile int recordingStatus;
    private int displayRotation; // rotation applied to the surface render
    /**
     * Physical device rotation, snapped to 0, 90, 180 or 270. It decides whether the encoder
     * output width and height are swapped and which rotation the encoder applies.
     */
    private int deviceOrientation;

    private OrientationEventListener orientationListener;
    /**
     * Set to 0 by the constructor and passed as the screen rotation to calcCameraRotation and
     * calcDisplayOrientation.
     */
    private int screenOrientation;


    private FrameSizeListener frameSizeListener;

    /** My version of the camera parameters */
    private Camera.Parameters cameraParameters;
    
    /**
     * Records settings and creates the encoder thread but does not open the camera; open() must be
     * called for that. recording starts true and recordingStatus 0, so the encoder is set up on
     * the first frame after preview begins.
     */
    public CameraController(Context context, int facing, int onSize, int targetSize, int qualityLevel) {
        this.context = context;
        this.facing = facing;
        this.height = targetSize;
        this.width = onSize;
        this.frameRate = qualityLevel;
        continuousFocus = true;
        scaleType = SurfaceRender.ScaleType.CENTER_CROP;
        encoder = new VideoEncoderThread(context);
        recording = true;
        recordingStatus = 0;

        // Maps Surface.ROTATION_* to degrees. For example, ROTATION_90 gives 90, which seeds both
        // displayRotation and deviceOrientation. With no window manager, both stay 0.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
            displayRotation = degrees;
            deviceOrientation = displayRotation;
            screenOrientation = 0;
        }


        // Readings are snapped to a right angle only within 10 degrees of it. Anything between
        // these bands returns early, so a reading of 45 keeps the previous orientation instead of
        // flickering between two values.
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                int norm_orientation = 0;
                // The band wraps around 0: 355 and 5 both snap to 0.
                if (orientation > 350 || orientation < 10) {
                    norm_orientation = 0;
                } else if (orientation > 80 && orientation < 100) {
                    norm_orientation = 90;
                } else if (orientation > 170 && orientation < 190) {
                    norm_orientation = 180;
                } else if (orientation > 260 && orientation < 280) {
                    norm_orientation = 270;
                } else {
                    return;
                }

                // Only a real change reaches the encoder. Repeated readings in the same band do
                // nothing.
                if (deviceOrientation == norm_orientation) {
                    return;
                }

                deviceOrientation = norm_orientation;
                LogUtils.logInfo(tag, "onOrientationChanged " + orientation + ", norm_orientation " + norm_orientation);
                // Re-sends preview size, swapped output size and rotation to the encoder, so the
                // recorded frame follows the new device orientation.
                applyEncodeSize(buildFrameInfo());
            }
        };

        chooseCamera();
    }

    private boolean isRotated90(int orientation) {
        return orientation == 90 || orientation == 270;
    }

    public class Dimensions {
        public int width, height;

        public Dimensions(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Camera.Size)) {
                return false;
            }
            Camera.Size s = (Camera.Size) o;
            return width == s.width && height == s.height;
        }

        @Override
        public int hashCode() {
            return width * 32713 + height;
        }

        @Override
        public String toString() {
            return "{width:" + width + ",height:" + height + "}";
        }
    }

    /**
     * Query if a camera is currently open.
     *
     * @return {@code true} if the camera is open.
     */
    public boolean isOpened() {
        return camera != null;
    }


    /**
     * Camera sizes are reported landscape, so the requested size is reordered as larger by
     * smaller; a 720x1280 request is searched as 1280x720. A device reporting a preferred video
     * preview size gets a size from the video list, otherwise from the preview list. The picture
     * size is set to the smallest one covering the same size. It returns true on both paths.
     */
    private boolean configurePreviewSize(Camera.Parameters parameters, int width, int height) {
        int larger = width > height ? width : height;
        int smaller = width > height ? height : width;

        Camera.Size previewSize;
        if (parameters.getPreferredPreviewSizeForVideo() != null) {
            previewSize = CameraUtils.chooseVideoSize(parameters, larger, smaller);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            LogUtils.logInfo(tag, "set previewsize for video " + previewSize.width + "," + previewSize.height);
        } else {
            previewSize = CameraUtils.choosePreviewSize(parameters, larger, smaller);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            LogUtils.logInfo(tag, "set previewsize " + previewSize.width + "," + previewSize.height);
        }
        Camera.Size pictureSize = CameraUtils.chooseClosestPictureSize(parameters, larger, smaller);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        return true;
    }


    /**
     * Stores the flag even when no camera is open; in that case it returns false and leaves the
     * parameters untouched. With auto_focus it prefers continuous video, then continuous picture.
     * Otherwise it uses fixed, then infinity, then the first mode the device lists.
     */
    private boolean configureFocus(Camera.Parameters c,boolean auto_focus) {
        continuousFocus = auto_focus;
        if (isOpened()) {
            List<String> modes = c.getSupportedFocusModes();
            if (auto_focus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                c.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (auto_focus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                c.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                c.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                c.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            } else {
                c.setFocusMode(modes.get(0));
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Builds on the camera's current parameters and changes fps range, sizes, stabilization,
     * focus, white balance and JPEG rotation. It then reads the parameters back so
     * cameraParameters reflects what the driver kept. A rejected setParameters is only logged, so
     * the read-back and display orientation still run. The caller must have an open camera and
     * hold cameraLock; other RuntimeExceptions propagate to open and switchCamera, which release
     * the camera.
     */
    private void applyCameraParameters() {
        Camera.Parameters parameters = camera.getParameters();
        cameraParameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // The range comes back in thousandths of a frame per second, matching setPreviewFpsRange;
        // a frameRate of 15 targets 15000.
        int[] range = CameraUtils.chooseFpsRange(frameRate, parameters);
        parameters.setPreviewFpsRange(range[0], range[1]);

        parameters.setRecordingHint(false);
        configurePreviewSize(parameters, width, height);

        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
        }
        configureFocus(parameters, continuousFocus);

        if (parameters.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
        parameters.setRotation(calcCameraRotation(screenOrientation));

        logParameters(parameters);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            CrashLogger.logException(e);
        }
        // Re-read after setting because the driver may adjust values. getPreviewSize2 and
        // buildFrameInfo use this cached copy.
        parameters = camera.getParameters();
        cameraParameters = parameters;
        logParameters(parameters);

        int rotate = calcDisplayOrientation(screenOrientation);
        camera.setDisplayOrientation(rotate);
    }

    /**
     * Binds the render texture and starts the preview only once per camera. Later calls just
     * refresh display orientation, cached parameters and the renderer and encoder sizes. Both
     * callers hold cameraLock: schedulePreview from the render thread, and switchCamera directly.
     */
    private void startPreview() {
        if (camera == null) {
            return;
        }

        if (surfaceRender == null) {
            return;
        }
        LogUtils.logInfo(tag, "startPreview: setPreviewTexture");

        try {
            if (!previewStarted) {
                camera.setPreviewTexture(surfaceRender.getSurfaceTexture());
                camera.startPreview();
                previewStarted = true;
            }

            int rotate = calcDisplayOrientation(screenOrientation);
            camera.setDisplayOrientation(rotate);
            LogUtils.logInfo(tag, "setDisplayOrientation " + rotate);

            cameraParameters = camera.getParameters();

            FrameInfo frameInfo = buildFrameInfo();
            updateRenderSize(frameInfo);
            applyEncodeSize(frameInfo);
        } catch (Exception e) {
            CrashLogger.logException(e);

            previewStarted = false;
            cameraId = -1;
            camera.release();
            camera = null;
            cameraThread.restoreHandler();
            return;
        }
    }

    /**
     * Encoder input is the upright preview size. Output swaps the target size when the device is
     * at 90 or 270: with width 720 and height 1280 and the device at 90, the output is 1280x720.
     * The vertical flip is always on.
     */
    private void applyEncodeSize(FrameInfo size) {


        if (encoder == null) {
            return;
        }

        LogUtils.logDebug(tag, "adjust EncodeSize: orientation " + size.orientation + ",previewWidth " + size.width + ", previewHeight: " + size.height + ", device " + deviceOrientation);
        encoder.setPreviewSize(size.width, size.height);
        if (isRotated90(deviceOrientation)) {
            encoder.setOutputSize(height, width);
        } else {
            encoder.setOutputSize(width, height);
        }
        encoder.setRotation(deviceOrientation);
        encoder.setFlipHorizontal(false);
        encoder.setFlipVertical(true);
    }

    /**
     * Sizes the on-screen renderer like the encoder but rotates by displayRotation rather than
     * deviceOrientation.
     */
    private void updateRenderSize(FrameInfo size) {
        if (surfaceRender == null) {
            return;
        }

        surfaceRender.setInputSize(size.width, size.height);
        surfaceRender.setRotation(displayRotation);

        surfaceRender.setFlipHorizontal(false);
        surfaceRender.setFlipVertical(true);
    }

    private int calcCameraRotation(int screenOrientation) {
        int result;
        // Rounds the sensor orientation to the nearest right angle: 265 becomes (265 + 45) / 90 *
        // 90 = 270.
        int cameraOrientation = (cameraInfo.orientation + 45) / 90 * 90;
        LogUtils.logInfo(tag, "calcCameraRotation orientation " + cameraInfo.orientation + "/" + cameraOrientation + ", facing " + cameraInfo.facing + ",screen " + screenOrientation);
        // The front camera adds the screen rotation. The back camera also adds 180 when the screen
        // is at 90 or 270. For example, a back sensor at 90 with screen 0 gives 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraOrientation + screenOrientation) % 360;
        } else {
            result = (cameraOrientation + screenOrientation + (isRotated90(screenOrientation) ? 180 : 0)) % 360;
        }

        return result;
    }

    private int calcDisplayOrientation(int screenOrientation) {
        int result;
        int cameraOrientation = (cameraInfo.orientation + 45) / 90 * 90;
        LogUtils.logInfo(tag, "calcDisplayOrientation orientation " + cameraInfo.orientation + "/" + cameraOrientation + ", facing " + cameraInfo.facing + ",screen " + screenOrientation);

        // Front preview is mirrored, so the sum is reversed: sensor 270 with screen 0 gives (360 -
        // 270) % 360 = 90. Back sensor 90 with screen 0 gives (90 - 0 + 360) % 360 = 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = ((cameraOrientation + screenOrientation) % 360);
            result = (360 - result) % 360;
        } else {
            result = (cameraOrientation - screenOrientation + 360) % 360;
        }
        return result;
    }

    /**
     * Runs once per frame from onFrameAvailable on the thread that owns the renderer's EGL
     * context, so eglGetCurrentContext is the context the encoder shares. Only state 0 takes
     * cameraLock, and only while building the frame info.
     */
    private void updateRecording() {
        if (this.recording) {
            switch (recordingStatus) {
                case 0: // 准备开始
                    FrameInfo size;
                    synchronized (cameraLock) {
                        if (camera == null) return;
                        size = buildFrameInfo();
                    }

                    applyEncodeSize(size);
                    encoder.setScaleType(VideoRender.ScaleType.CENTER_CROP);
                    // Bitrates scale with area and frame rate: 720x1280 at 15 fps gives a target
                    // of 921600 * 15 / 20 = 691200 and a maximum of 921600 * 15 / 10 = 1382400.
                    encoder.setBitrate(width * height * frameRate / 20);
                    encoder.setMinBitrate(width * height);
                    encoder.setMaxBitrate(width * height * frameRate / 10);
                    encoder.setFrameRate(frameRate);
                    // Level 3 for the front camera and 0 otherwise, matching the mode setSurface
                    // and switchCamera give the preview filter.
                    encoder.setBeautyLevel(size.frontFacing?3:0);
                    encoder.setCallback(encodeCallback);
                    encoder.startRecording2(EGL14.eglGetCurrentContext());
                    LogUtils.logInfo(tag, "start RECORDING_OFF => ON orientation " + size.orientation);
                    recordingStatus = 1; // 记录中
                    break;
                case 1: // 记录中
                    break;
                case 2: // 暂定记录中
                    encoder.updateEglContext(EGL14.eglGetCurrentContext());
                    LogUtils.logInfo(tag, "resume RECORDING_RESUMED=>ON");
                    recordingStatus = 1;
                    break;
                default:
                    throw new RuntimeException("unknown status " + recordingStatus);
            }
        } else if (encoder.isRunning()) {
            encoder.stopRecording2();
            recordingStatus = 0;
            LogUtils.logInfo(tag, "RECORDING OFF");
        }
    }

    /**
     * The first loop only logs every camera. The second takes the first camera whose facing
     * matches and leaves cameraId at -1 if none does.
     */
    private void chooseCamera() {
        LogUtils.logInfo(tag, "chooseCamera: " + Camera.getNumberOfCameras() + ", mFacing " + facing);
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, this.cameraInfo);
            LogUtils.logInfo(tag, "camera # " + i + ", facing " + this.cameraInfo.facing + ", orientation " + this.cameraInfo.orientation + ", shut " + this.cameraInfo.canDisableShutterSound);
        }

        cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, this.cameraInfo);
            // desired one
            if (this.cameraInfo.facing == this.facing) {
               cameraId = i;
               break;
            }
        }
    }

    /**
     * Splits the flattened parameter string on ';' and logs one key=value pair per debug line.
     */
    private void logParameters(Camera.Parameters parameters) {
        TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(';');
        sp.setString(parameters.flatten());

        LogUtils.logDebug(tag, "Camera.Parameters +++++ ");
        for (String s : sp) {
            LogUtils.logDebug(tag, s);
        }
        LogUtils.logDebug(tag, "Camera.Parameters ----- ");
    }

    /**
     * Open device camera with best parameters chosen.
     *
     * @return true if the camera is opened and was correctly pre-configured.
     */
    public boolean open() {
        // A second call keeps the open camera and only zeroes lastSize so the listener is told the
        // size again. With a renderer, that reset is queued on the render thread, where
        // onFrameAvailable reads lastSize.
        synchronized (cameraLock) {
            if (camera != null) {
                LogUtils.logWarning(tag, "Camera already opened");
                if (surfaceRender != null) {
                    surfaceRender.runOnRenderThread(new Runnable() {
                        @Override
                        public void run() {
                            lastSize = new Dimensions(0, 0);
                        }
                    });
                } else {
                    lastSize = new Dimensions(0, 0);
                }
                return true;
            }

            chooseCamera();
            // install uncaught exception handler, if mCamera 死了, 释放.
            cameraThread.chainHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    // Releases the camera if a thread dies with an uncaught exception while this
                    // handler is chained.
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                }
            });

            if (cameraId == -1) {
                // With no camera of the wanted facing, the last camera listed is used, which is the
                // one cameraInfo describes.
                cameraId = Camera.getNumberOfCameras() - 1;
            }

            // Camera.open throws a RuntimeException when the device is busy or unavailable. The
            // camera then stays null and the check below undoes the setup.
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                CrashLogger.logException(e);
            }

            if (camera == null) {
                cameraId = -1;
                cameraThread.restoreHandler();
                LogUtils.logWarning(tag, "Open mCamera failed");
                return false;
            }

            // A parameter failure closes the camera again, so open never returns with a
            // half-configured device.
            try {
                applyCameraParameters();
            }catch (RuntimeException e) {
                camera.release();
                camera = null;
                cameraId = -1;
                cameraThread.restoreHandler();
                CrashLogger.logException(e);
                return false;
            }
            LogUtils.logInfo(tag, "open: Camera facing " + cameraInfo.facing + ", orient " + cameraInfo.orientation);
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            } else {
                LogUtils.logWarning(tag, "Could not detect orientation!");
            }

            // If setSurface already ran, the preview is queued now; otherwise setSurface queues it
            // once the surface arrives.
            if (surfaceRender != null) {
                schedulePreview();
            }

            return true;
        }
    }

    /**
     * Asks a present encoder for a key frame.
     */
    public void flushEncoder() {
        if (encoder != null) {
            encoder.forceKeyFrame();
        }
    }

    /**
     * Tears down under cameraLock in order: orientation listener, then preview stopped before the
     * camera is released, then encoder, then renderer. The renderer is dropped, so the next
     * setSurface builds a fresh one.
     */
    public void release2() {
        synchronized (cameraLock) {
            LogUtils.logDebug(tag, "mCamera release");
            orientationListener.disable();
            cameraId = -1;
            lastSize = new Dimensions(0, 0);
            if (camera != null) {
                camera.setPreviewCallback(null);
                if (previewStarted) {
                    LogUtils.logDebug(tag, "mCamera.release stopPreview()");
                    camera.stopPreview();
                    previewStarted = false;
                }
                LogUtils.logDebug(tag, "mCamera.release release()");
                camera.lock();
                camera.release();
                LogUtils.logDebug(tag, "mCamera.release()");
                camera = null;
                cameraThread.restoreHandler();

            }

            if (encoder.isRunning()) {
                encoder.stopRecording2();
                recordingStatus = 0;
                LogUtils.logDebug(tag, "RECORDING OFF");
            }

            if (surfaceRender != null) {
                surfaceRender.stop();
                surfaceRender = null;
                LogUtils.logDebug(tag, "mSurfaceRender stop");
            }
        }

    }


    public void setBitrate(int bitrate) {
        if (encoder == null) {
            return;
        }

        // Non-positive values are ignored and change neither resolution nor bitrate.
        if (bitrate <= 0) {
            return;
        }

        LogUtils.logDebug(tag,"bitrate "+bitrate+",max "+encoder.getMaxBitrate()+",min "+encoder.getMinBitrate()+",maxwidth "+maxWidth+",maxHeight "+maxHeight);
        // On API 21 and above, resolution follows bitrate. Below the encoder minimum, sides are
        // halved while bitrate > area / 4 and the short side is at least 480. Example: 720x1280
        // with bitrate 500000 is halved once to 360x640, where the short side 360 stops the loop.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            int cw = this.width;
            int ch = this.height;
            long newbitrate = bitrate;
            if (newbitrate < encoder.getMinBitrate()) {
                //bitrate太低了，降低分辨率
                while (bitrate > cw * ch / 4 && Math.min(cw, ch) >= 480) {
                    cw = cw/2;
                    ch = ch/2;
                }
            } else if (newbitrate  > encoder.getMaxBitrate()) {
                //bitrate太高了，增加分辨率
                if (bitrate < cw * ch * 3 * 4 && cw * ch * 4 <= maxWidth * maxHeight) {
                    cw *= 2;
                    ch *= 2;
                }
            }
            // Resizing runs only when the computed height differs. The requested bitrate is
            // applied in every case.
            if (ch != height) {
                this.setEncodeSize(cw, ch);
            }
        }
        encoder.setBitrate(bitrate);
    }

    /**
     * Updates the target size and encoder bounds at once. The camera is reconfigured only when a
     * preview is running; otherwise the new size is used at the next open or switch.
     */
    public void setEncodeSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (encoder != null) {
            encoder.setMinBitrate(width * height);
            encoder.setMaxBitrate(width * height * frameRate / 10);
            if (isRotated90(deviceOrientation)) {
                encoder.setOutputSize(height, width);
            } else {
                encoder.setOutputSize(width, height);
            }
        }

        synchronized (cameraLock) {
            if (camera == null || cameraId == -1 || !previewStarted) {
                return;
            }
            applyCameraParameters();

            int rotate = calcDisplayOrientation(screenOrientation);
            camera.setDisplayOrientation(rotate);
            cameraParameters = camera.getParameters();
            FrameInfo frameInfo = buildFrameInfo();
            updateRenderSize(frameInfo);
            applyEncodeSize(frameInfo);
        }
    }

    /**
     * Re-applies the current size so the encoder bounds and a running camera are refreshed after
     * the limits change.
     */
    public void setMaxEncodeSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        LogUtils.logInfo(tag,"setMaxEncodeSize mMaxWidth "+this.maxWidth+", maxHeight "+this.maxHeight);
        setEncodeSize(width,height);
    }

    /**
     * Rescales the encoder bitrates with the same formulas as updateRecording. The camera fps
     * range changes only at the next applyCameraParameters: open, switch or setEncodeSize.
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        if (encoder != null) {
            encoder.setBitrate(width * height * frameRate / 20);
            encoder.setMinBitrate(width * height);
            encoder.setMaxBitrate(width * height * frameRate / 10);
            encoder.setFrameRate(frameRate);
        }
    }

    public void setFrameSizeListener(FrameSizeListener frameSizeListener) {
        this.frameSizeListener = frameSizeListener;
    }

    /**
     * Rotates only the on-screen render; the encoder keeps following deviceOrientation.
     */
    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
        updateRenderSize(buildFrameInfo());
    }

    /**
     * The first call builds the renderer and queues creation of the beauty filter on the render
     * thread, where a GL context exists. Later calls only swap the output surface.
     */
    public void setSurface(Surface surface) {
        if (surfaceRender == null) {
            surfaceRender = new SurfaceRender(context, surface);
            surfaceRender.setRendererFrameListener(this);
            surfaceRender.setScaleType(scaleType);
            updateRenderSize(buildFrameInfo());
            surfaceRender.runOnRenderThread(new Runnable() {
                @Override
                public void run() {

                    filter = new BeautyRenderer(context);
                    filter.init();
                    filter.setMode(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 3 : 0);
                    // release2 may have cleared surfaceRender before this queued task runs.
                    if (surfaceRender != null) {
                        surfaceRender.setRenderer(filter);
                    }
                }
            });
            if (!surfaceRender.isStarted()) {
                surfaceRender.start8();
            }
            // If open already ran without a surface, the preview can only start now.
            if (camera != null) {
                schedulePreview();
            }
        } else {
            surfaceRender.updateSurface(surface);
        }
    }

    public void setEncodeCallback(VideoEncoder.FrameCallback encodeCallback) {
        this.encodeCallback = encodeCallback;
    }

    /**
     * Queues startPreview on the render thread under cameraLock, so texture binding happens where
     * the GL texture lives.
     */
    public void schedulePreview() {
        if (surfaceRender == null) {
            return;
        }

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        surfaceRender.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                synchronized (cameraLock) {
                    startPreview();
                }
            }
        });
    }

    /**
     * Flips facing and reopens under cameraLock. If the new camera cannot open, it reopens the
     * previous id and flips facing back. If that fails too, it returns false with no camera. When
     * a renderer exists, preview restarts directly and the filter mode is updated on the render
     * thread.
     */
    public boolean switchCamera() {
        if (camera == null) {
            return false;
        }

        facing = (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ?
                Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;

        synchronized (cameraLock) {
            int oldCameraId = cameraId;

            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewStarted = false;
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
            camera.release();
            camera = null;
            cameraId = -1;

            chooseCamera();
            // Zeroed so the listener is told the new camera's preview size.
            lastSize.height = lastSize.width = 0;

            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
            if (camera == null && oldCameraId != -1) {
                try {
                    camera = Camera.open(oldCameraId);
                    cameraId = oldCameraId;
                    facing = (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ?
                            Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                } catch (Exception o) {
                    CrashLogger.logException(o);
                }
            }

            if (camera == null) {
                cameraThread.restoreHandler();
                return false;
            }

            try {
                applyCameraParameters();
            } catch (Exception e) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                    cameraId = -1;
                    cameraThread.restoreHandler();
                }

                CrashLogger.logException(e);
                return false;
            }

            if (surfaceRender != null) {
                // previewStarted was cleared above, so this binds the render texture to the new
                // camera and starts it.
                startPreview();
                //waiting filter init
                surfaceRender.runOnRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        if(filter != null){
                            filter.setMode(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 3 : 0);
                        }
                    }
                });
            }

            if(encoder != null){
                this.encoder.setBeautyLevel(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 3 : 0);
            }
            return camera != null;
        }
    }


    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // cameraId is -1 while released, during a switch and after a failed open, so these frames
        // are skipped.
        if (cameraId == -1) return;

        if (frameSizeListener != null && lastSize.width == 0) {
            Dimensions size = getPreviewSize2();

            if (!isRotated90(cameraInfo.orientation)) {
                frameSizeListener.onFrameSize(size.width, size.height);
            } else {
                frameSizeListener.onFrameSize(size.width, size.height);
            }
            lastSize = size;
        }

        // The encoder must be started before it receives this frame's texture below.
        updateRecording();

        if (surfaceRender != null) {
            encoder.setTextureId(surfaceRender.getTextureId());
            encoder.onFrameAvailable(surfaceRender.getSurfaceTexture());
        }
    }

    /**
     * Resetting the state to 0 means that setting true runs the full start sequence on the next
     * frame, even if the encoder was already recording.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        this.recordingStatus = 0;
    }

    public int getCameraId(){
        return cameraId;
    }


    /**
     * Preview size in upright orientation, with the raw sensor orientation and whether the camera
     * faces front.
     */
    public class FrameInfo {
        public int width, height, orientation;
        public boolean frontFacing;
    }

    public FrameInfo buildFrameInfo() {
        FrameInfo result = new FrameInfo();
        Dimensions size = getPreviewSize2();

        // Swaps when the sensor is mounted at 90 or 270: a 1280x720 preview with sensor 90 gives
        // width 720 and height 1280.
        if (!isRotated90(cameraInfo.orientation)) {
            result.width = size.width;
            result.height = size.height;
        } else {
            result.width = size.height;
            result.height = size.width;
        }
        result.orientation = cameraInfo.orientation;
        result.frontFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

        getPictureSize2();

        return result;
    }


    public int getBitrate() {
        return encoder != null ? (int)encoder.getBitrate() : 0;
    }


    public int getFacing() {
        return this.facing;
    }

    /**
     * Uses the cached parameters and falls back to querying the open camera. With neither it
     * returns 1x1, so callers get no zero size.
     */
    private Dimensions getPreviewSize2() {
        Camera.Size size = null;
        if (cameraParameters != null) {
            size = cameraParameters.getPreviewSize();
        } else {
            if (camera != null) {
                size = camera.getParameters().getPreviewSize();
            }
        }

        if (size != null) {
            return new Dimensions(size.width, size.height);
        }
        return new Dimensions(1,1);
    }

    /**
     * Same lookup as getPreviewSize2, for the picture size.
     */
    private Dimensions getPictureSize2() {
        Camera.Size size = null;
        if (cameraParameters != null) {
            size = cameraParameters.getPictureSize();
        } else {
            if (camera != null) {
                size = camera.getParameters().getPictureSize();
            }
        }

        if (size != null) {
            return new Dimensions(size.width, size.height);
        }
        return new Dimensions(1,1);
    }
}
