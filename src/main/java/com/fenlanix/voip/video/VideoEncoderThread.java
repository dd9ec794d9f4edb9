/*
 * Runs a dedicated looper thread that takes camera frames from a shared OpenGL texture, draws them
 * through a beauty renderer or an optional filter onto a video encoder's input surface, and tunes
 * bitrate, frame rate, key frames and sizes while running. Public methods on caller threads only
 * store settings and post messages to EncoderHandler, and every GL and encoder call happens in the
 * handle methods on the encoder thread. startRecording2 must come first: it starts the thread,
 * waits until the handler exists, then posts MSG_START to build the encoder, EGL context and
 * renderers. The volatile flags and lock coordinate the two sides, and stopRecording2 drains the
 * encoder and releases every resource before the looper exits.
 */
package com.fenlanix.voip.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.fenlanix.voip.magicfilter.filter.helper.FilterFactory;
import com.fenlanix.voip.magicfilter.filter.helper.MagicFilterType;
import com.fenlanix.voip.multipass.BeautyRenderer;
import com.fenlanix.voip.multipass.filter.GlFilter;
import com.fenlanix.voip.opengles.EglCore;
import com.fenlanix.voip.opengles.EglCore2;
import com.fenlanix.voip.util.CrashLogger;

import app.logging.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoEncoderThread extends VideoRender implements Runnable {

    private static final String TAG = "VVEncoderThread";

    /**
     * Message codes for EncoderHandler; stopRecording2 clears codes 0 to 20, so every code here
     * must stay within that range.
     */
    protected final static int MSG_START = 0;
    protected final static int MSG_STOP = 1;
    protected final static int MSG_FRAME = 2;
    protected final static int MSG_TEXTURE = 3;
    protected final static int MSG_UPDATE_EGL_CONTEXT = 4;
    protected final static int MSG_FORCE_KEYFRAME = 5;
    protected final static int MSG_BEAUTY = 6;
    protected final static int MSG_FRAME_RATE = 7;
    protected final static int MSG_BITRATE = 8;
    protected final static int MSG_IFRAME_INTERVAL = 9;
    protected final static int MSG_RESIZE = 10;
    protected final static int MSG_FILTER_SIZE = 11;
    protected final static int MSG_CALLBACK = 12;

    protected final static int MSG_QUIT = 20;


    /**
     * Created on the encoder thread in run() and nulled when its looper ends; callers check
     * isRunning() before posting to it.
     */
    private volatile EncoderHandler handler;
    /**
     * Guards textureId, running, threadReady and encoding across threads, and is the monitor
     * startRecording2 waits on until run() signals readiness.
     */
    private final Object lock = new Object();
    private volatile int textureId;
    volatile private boolean threadReady;
    volatile private boolean running;
    /**
     * True only while the encoder, surface and renderers exist; encodeFrame and onFrameAvailable
     * drop frames when it is false.
     */
    volatile private boolean encoding;

    private int bitrate;

    private int beautyLevel;
    private Context context;
    private VideoEncoder encoder;
    private EglCore2 encoderSurface;
    private EglCore eglCore;
    private BeautyRenderer beautyRenderer;
    private GlFilter filter;
    private JitterEstimator inputFpsCounter;
    private JitterEstimator outputFpsCounter;
    private long lastTimestamp;
    private long lastFrameTimeNs;
    private long latencyUs;
    private long frameEncodeTime;
    private long lastEncoderTimestamp;
    private int frameCount;
    private int maxBitrateDefault;
    private int minBitrateDefault;
    private int targetFrameRate;
    private int iFrameInterval;
    private int inputFrameRate;
    private int outputFrameRate;
    private VideoEncoder.FrameCallback encoderCallback;
    private MagicFilterType filterType;

    private float[] texMatrix;

    /**
     * Defaults are a 10,000,000 bps ceiling, a 50,000 bps floor, an I-frame interval of 20 and 30
     * fps; texMatrix holds the 4x4 transform that SurfaceTexture.getTransformMatrix fills.
     */
    public VideoEncoderThread(Context ctx) {
        maxBitrateDefault = 10_000_000;
        minBitrateDefault = 50 * 1000;
        iFrameInterval = 20;
        targetFrameRate = 30;
        inputFrameRate = 30;
        outputFrameRate = 30;
        latencyUs = 0;
        lastEncoderTimestamp = 0;
        filterType = MagicFilterType.NONE;
        texMatrix = new float[16];
        context = ctx;
    }

    /**
     * Runs on the encoder thread; before the renderer exists the level is kept only by
     * setBeautyLevel and applied when handleStartRecording builds the renderer.
     */
    private void handleBeautyLevel(int level) {
        if (beautyRenderer == null){
            return;
        }
        beautyLevel = level;

        LogUtils.logInfo(TAG, "handleAdjustBeautyLevel: " + level);

        if (beautyRenderer != null){
            beautyRenderer.setBeautyLevel(beautyLevel);
        }
    }

    /**
     * Resets input and output rates to the new target and rebuilds both estimators, so drop
     * decisions restart from the new rate instead of old samples.
     */
    private void handleFrameRate(int rate) {
        targetFrameRate = rate;
        inputFrameRate = rate;// intput fps
        outputFrameRate = rate;// ouput fps
        inputFpsCounter = new JitterEstimator(rate);
        outputFpsCounter = new JitterEstimator(rate);

        LogUtils.logInfo(TAG, "handleAdjustFrameRate: " + rate);
    }

    /**
     * Runs on the encoder thread for each posted frame: drains encoder output, updates latency and
     * rate estimates, may drop the frame, then draws the texture and submits it to the encoder
     * surface.
     */
    private void encodeFrame(float[] matrix, long timestampNanos) {
        if (!encoding) {
            return;
        }

        if (eglCore == null) {
            return;
        }

        long requestNanos;
        frameCount++;
        requestNanos = SystemClock.elapsedRealtimeNanos();
        // Draining first frees encoder output before new input is queued; a nonzero timestamp
        // different from the last one marks a newly emitted frame.
        long encodeTimestampUs = encoder.drainEncoder(false);
        if (encodeTimestampUs != 0 && encodeTimestampUs != lastEncoderTimestamp) {
            long latency = ((requestNanos / 1000) - encodeTimestampUs);
            long previousLatencyUs = latencyUs;
            // Exponential moving average with weight 1/8: if latencyUs is 0 and a frame shows
            // 80,000 µs, latencyUs becomes 10,000, and frameEncodeTime then grows by a quarter of
            // that change, 2,500.
            latencyUs += ((latency - latencyUs) / 8);
            frameEncodeTime += ((latencyUs - previousLatencyUs) / 4);
            lastEncoderTimestamp = encodeTimestampUs;
        }
        if (inputFpsCounter != null) {
            // Adding 500,000 before dividing rounds nanoseconds to the nearest millisecond, so
            // 33,600,000 ns becomes 34 ms and 33,400,000 ns becomes 33 ms.
            inputFpsCounter.addSample((timestampNanos + 500000) / 1000000);
            if (inputFpsCounter.isStable()) {
                inputFrameRate = (int) inputFpsCounter.getIntervalMs();
                // Once stable, the estimator's value is stored in inputFrameRate and the estimator
                // restarts at the target rate.
                inputFpsCounter.reset(targetFrameRate); // limit wait time
            }
        }
        // drop frames when the input is faster than the target or the encoder falls behind
        if (frameCount > 100) {
            // The first 100 frames are never dropped, giving estimators time to settle; after
            // that, when both input and output exceed the target, frames closer than 90% of the
            // target interval to the last frame are skipped, e.g. 30,000,000 ns at 30 fps.
            if ((inputFrameRate > targetFrameRate)
                    && (outputFrameRate > targetFrameRate)) {
                long intervalNs = 900000000L / targetFrameRate;
                if (timestampNanos > lastFrameTimeNs && timestampNanos < (lastFrameTimeNs + intervalNs)) {
                    return;
                }
            }
            int eFR = encoder.getFps();
            // When output outruns the encoder's own rate by more than 2 fps, every fifth frame is
            // checked against 90% of the interval at one fps below that rate; eFR above 5 keeps
            // the divisor at least 5, e.g. eFR 20 gives about 47,368,421 ns.
            if (outputFrameRate > eFR + 2 && eFR > 5 && frameCount % 5 == 0) {
                long intervalNs = 900000000L / (eFR - 1);
                if (timestampNanos > lastFrameTimeNs && timestampNanos < (lastFrameTimeNs + intervalNs)) {
                    return;
                }
            }
        }

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        beautyRenderer.setTexMatrix(matrix);
        // With no filter the beauty renderer draws the camera texture; when a filter exists it
        // draws instead.
        if (filter == null) {
            beautyRenderer.onDraw(textureId, vertexBuffer, textureBuffer);
        } else {
            filter.onDraw(textureId, vertexBuffer, textureBuffer);
        }
        if (frameCount > 20 && frameCount % 30 == 0) {
            LogUtils.logDebug(TAG, "Encode latency " + (latencyUs / 1000) +
                    ", frameEncode " + (frameEncodeTime / 1000) + " ms" +
                    ", fps " + outputFrameRate + "/" + inputFrameRate +
                    ",encodeFps " + encoder.getFps() +
                    ", target " + targetFrameRate +
                    ", width " + outputWidth +
                    ", height " + outputHeight +
                    ", bitrate " + bitrate +
                    "/" + encoder.getBitrate());
        }
        if (outputFpsCounter != null) {
            outputFpsCounter.addSample((timestampNanos + 500000) / 1000000);
            // Computed only for frames that were actually drawn, so dropped frames do not count
            // toward the output rate.
            outputFrameRate = (int) outputFpsCounter.getIntervalMs();
        }

        lastFrameTimeNs = timestampNanos;
        // The presentation time uses the current monotonic clock rather than the camera timestamp,
        // and swapBuffers hands the drawn frame to the encoder.
        encoderSurface.setPresentationTime(SystemClock.elapsedRealtimeNanos());
        encoderSurface.swapBuffers();
    }

    private void handleBitrate(int rate) {
        encoder.setTargetBitrate(rate);
    }

    private void handleSetCallback() {
        encoder.setCallback(encoderCallback);
    }

    private void handleFilterSize(int previewWidth, int previewHeight) {
        if (filter != null) {
            filter.onOutputSizeChanged(previewWidth, previewHeight);
        }
        if (beautyRenderer != null) {
            beautyRenderer.onOutputSizeChanged(previewWidth, previewHeight);
        }
    }

    private void handleForceKeyFrame() {
        if (encoder == null) {
            return;
        }

        encoder.forceKeyFrame();
    }

    private void handleIFrameInterval(int interval) {
        iFrameInterval = interval;
        encoder.setIFrameInterval(interval);
    }

    /**
     * Runs on the encoder thread; an unchanged id is ignored, and later frames sample the new
     * texture.
     */
    private void handleTextureId(int textureId) {
        synchronized (lock) {
            if (this.textureId == textureId) {
                return;
            }
            this.textureId = textureId;
        }
    }

    /**
     * Rebuilds the encoder and its EGL surface at the new output size; encoding is turned off
     * first so no frame is drawn while the surface is gone.
     */
    private void handleResize(int previewWidth, int previewHeight) {
        synchronized (lock) {
            encoding = false;
        }

        // Detaching the callback before the final drain keeps the last frames of the old encoder
        // from reaching the consumer.
        encoder.setCallback(null);
        encoder.drainEncoder(true);
        encoder.release();
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }

        try {
            // The new encoder uses the current output size, bitrate and target rate; an
            // IOException is rethrown unchecked, so it leaves handleMessage on the encoder thread.
            encoder = new VideoEncoder(outputWidth, outputHeight, bitrate, targetFrameRate);
            encoder.setIFrameInterval(iFrameInterval);
            encoder.setCallback(encoderCallback);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        // The new surface reuses the existing EGL core, so renderers and their GL objects survive
        // the resize; it must be made current before glViewport.
        encoderSurface = new EglCore2(eglCore, encoder.getInputSurface(), true);
        encoderSurface.makeCurrent();
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        if (beautyRenderer != null) {
            beautyRenderer.setDisplaySize(previewWidth, previewHeight);
        }

        if (filter != null) {
            filter.setDisplaySize(previewWidth, previewHeight);
        }

        synchronized (lock) {
            encoding = true;
        }
    }

    /**
     * Builds the encoder, EGL core, encoder surface and renderers in that order, since GL calls
     * need a current context; any failure logs and returns with encoding still false, so frames
     * are ignored.
     */
    private void handleStartRecording(EGLContext sharedContext) {
        adjustSize();
        try {
            encoder = new VideoEncoder(outputWidth, outputHeight, bitrate, targetFrameRate);
            encoder.setIFrameInterval(iFrameInterval);
            encoder.setCallback(encoderCallback);
        } catch (IOException e) {
            CrashLogger.logException(e);
            return;
        }

        inputFrameRate = targetFrameRate;
        inputFpsCounter = new JitterEstimator(inputFrameRate);
        outputFpsCounter = new JitterEstimator(targetFrameRate);

        // The EGL context shares objects with sharedContext, which lets the encoder thread sample
        // the camera texture drawn elsewhere.
        try {
            eglCore = new EglCore(sharedContext, 3);
            encoderSurface = new EglCore2(eglCore, encoder.getInputSurface(), true);
            encoderSurface.makeCurrent();
        } catch (RuntimeException e) {
            CrashLogger.logException(e);
            return;
        }

        GLES20.glViewport(0, 0, outputWidth, outputHeight);

        // The renderer is fully set up before it is published to beautyRenderer.
        BeautyRenderer renderer = new BeautyRenderer(context);
        renderer.onInit();
        renderer.setBeautyLevel(beautyLevel);
        beautyRenderer = renderer;
        beautyRenderer.onOutputSizeChanged(previewWidth, previewHeight);

        // Shaders are initialised only after the encoder surface is current; the filter is sized
        // by preview for input and by output for display.
        filter = FilterFactory.createFilter(context, filterType);
        if (filter != null) {
            filter.onInit();
            filter.onOutputSizeChanged(previewWidth, previewHeight);
            filter.setDisplaySize(outputWidth, outputHeight);
        }

        synchronized (lock) {
            encoding = true;
        }
        // Clearing lastTimestamp stops onFrameAvailable from comparing the first new frame against
        // a previous session.
        lastTimestamp = 0;
    }

    private void handleStopRecording() {
        LogUtils.logInfo(TAG, "handleStopRecording");
        encoding = false;
        // This also runs from run() after the loop ends. By then releaseEncoder has nulled
        // encoder, so the second pass only resets the estimators.
        if (inputFpsCounter != null) {
            inputFpsCounter.reset(inputFrameRate);
        }
        if (outputFpsCounter != null) {
            outputFpsCounter.reset(inputFrameRate);
        }

        if (encoder != null) {
            encoder.setCallback(null);
            encoder.drainEncoder(true);
            releaseEncoder();
        }
    }

    /**
     * When not encoding, this acts as a start with the given context; otherwise it swaps the EGL
     * context under the existing encoder and surface.
     */
    private void handleUpdateEglContext(EGLContext eglContext) {
        if (!encoding) {
            handleStartRecording(eglContext);
            return;
        }

        // Release the EGLSurface and EGLContext.
        encoderSurface.unmakeCurrent();
        beautyRenderer.destroy();
        // The renderer is destroyed before its context is released, because its GL objects belong
        // to that context.
        eglCore.release();

        // Create a new EGLContext and recreate the window surface.
        try {
            eglCore = new EglCore(eglContext, 1);
            // The existing encoder surface is rebound to the new core instead of recreated, so the
            // encoder keeps its input surface.
            encoderSurface.setEglCore(eglCore);
            encoderSurface.makeCurrent();
        } catch (RuntimeException e) {
            CrashLogger.logException(e);
            return;
        }

        BeautyRenderer renderer = new BeautyRenderer(context);
        renderer.onInit();
        renderer.setBeautyLevel(beautyLevel);
        beautyRenderer = renderer;
        beautyRenderer.onOutputSizeChanged(previewWidth, previewHeight);

        filter = FilterFactory.createFilter(context, filterType);
        if (filter != null) {
            filter.onInit();
            filter.onOutputSizeChanged(previewWidth, previewHeight);
            filter.setDisplaySize(outputWidth, outputHeight);
        }

        synchronized (lock) {
            encoding = true;
        }
    }

    /**
     * Releases in dependency order, the encoder, then its surface, then GL renderers, and the EGL
     * core last since the others depend on it; each field is nulled so a second call does nothing.
     */
    private void releaseEncoder() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
        if (beautyRenderer != null) {
            beautyRenderer.destroy();
            beautyRenderer = null;
        }
        if (filter != null) {
            filter.destroy();
            filter = null;
            // The filter type is reset only when a filter existed, so the next start creates no
            // filter until a type is set again.
            filterType = MagicFilterType.NONE;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    public long getMinBitrate() {
        return minBitrateDefault;
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    /**
     * The level is stored even when not running, so handleStartRecording applies it to the new
     * renderer.
     */
    public void setBeautyLevel(int beautyLevel) {
        this.beautyLevel = beautyLevel;
        if (isRunning()) {
            handler.sendMessage(handler.obtainMessage(MSG_BEAUTY, beautyLevel, 0));
        }
    }

    /**
     * Clamps before storing: 0 or 20,000,000 become the maximum, 30,000 becomes the 50,000 floor;
     * an unchanged value posts nothing, and a pending bitrate message is replaced so only the
     * latest applies.
     */
    public void setBitrate(int rate) {
        if (rate > maxBitrateDefault || rate <= 0) {
            rate = maxBitrateDefault;
        }
        if (rate < minBitrateDefault) {
            rate = minBitrateDefault;
        }
        if (rate == bitrate) {
            return;
        }
        bitrate = rate;

        if (!isRunning()) {
            LogUtils.logWarning(TAG, "setBitrate: Not yet running");
            return;
        }

        handler.removeMessages(MSG_BITRATE);
        handler.sendMessage(handler.obtainMessage(MSG_BITRATE, bitrate, 0));
    }

    /**
     * The message carries no payload; handleSetCallback reads encoderCallback when it runs.
     */
    public void setCallback(VideoEncoder.FrameCallback callback) {
        this.encoderCallback = callback;
        if (isRunning()) {
            handler.sendMessage(handler.obtainMessage(MSG_CALLBACK, 0, 0, null));
        }
    }

    /**
     * Rates below 5 become 5, which keeps the divisions in encodeFrame away from zero.
     */
    public void setFrameRate(int rate) {
        if (rate < 5) {
            rate = 5;
        }
        if (targetFrameRate == rate) {
            return;
        }
        targetFrameRate = rate;
        if (isRunning()) {
            handler.sendMessage(handler.obtainMessage(MSG_FRAME_RATE, rate, 0));
        }
    }

    public void setIFrameInterval(int interval) {
        if (interval == iFrameInterval) {
            return;
        }
        iFrameInterval = interval;
        if (isRunning()) {
            handler.sendMessage(handler.obtainMessage(MSG_IFRAME_INTERVAL, interval, 0));
        }
    }

    public void setMaxBitrate(int max) {
        maxBitrateDefault = max;
    }

    public void setMinBitrate(int min) {
        minBitrateDefault = min;
    }

    /**
     * Before the thread is ready the id is written directly and picked up at start; afterwards
     * changes go through the encoder thread.
     */
    public void setTextureId(int id) {
        synchronized (lock) {
            if (!threadReady) {
                this.textureId = id;
                return;
            }
            if (this.textureId == id) {
                return;
            }
        }
        handler.sendMessage(handler.obtainMessage(MSG_TEXTURE, id, 0, null));
    }

    /**
     * Holds the lock while starting the thread and waits in 100 ms steps until run() sets
     * threadReady, so handler is non-null before MSG_START is posted.
     */
    public void startRecording2(EGLContext eglContext) {
        synchronized (lock) {
            if (running) {
                LogUtils.logWarning(TAG, "Encoder thread already running");
                return;
            }
            running = true;
            encoding = false;

            new Thread(this, "VVEncoderThread").start();
            while (!threadReady) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        handler.sendMessage(handler.obtainMessage(MSG_START, eglContext));
        LogUtils.logInfo(TAG, "Encoder: startRecording()");
    }

    /**
     * Clears all queued messages so no stale frame or setting runs after stop, then queues
     * MSG_STOP ahead of MSG_QUIT so resources are released before the loop exits.
     */
    public void stopRecording2() {
        synchronized (lock) {
            if (!running) {
                return;
            }
            running = false;
        }
        for (int i = 0; i <= 20; i++) {
            handler.removeMessages(i);
        }

        handler.sendMessage(handler.obtainMessage(MSG_STOP));
        handler.sendMessage(handler.obtainMessage(MSG_QUIT));

        // quitSafely lets messages already due, here STOP and QUIT, finish before the looper
        // stops.
        handler.getLooper().quitSafely();

        LogUtils.logInfo(TAG, "Encoder: stopRecording()");
    }

    /**
     * The new context is handled on the encoder thread by handleUpdateEglContext.
     */
    public void updateEglContext(EGLContext eglContext) {
        if (!isRunning()) {
            LogUtils.logWarning(TAG, "forceKeyFrame: Not yet running");
            return;
        }

        handler.sendMessage(handler.obtainMessage(MSG_UPDATE_EGL_CONTEXT, eglContext));
    }

    @Override
    public void setPreviewSize(int previewWidth, int previewHeight) {
        // Only a real change posts a message, and a pending filter-size message is replaced by the
        // latest size.
        if (previewWidth == this.previewWidth && previewHeight == this.previewHeight) {
            return;
        }

        super.setPreviewSize(previewWidth, previewHeight);
        if (isRunning()) {
            handler.removeMessages(MSG_FILTER_SIZE);
            handler.sendMessage(handler.obtainMessage(MSG_FILTER_SIZE, previewWidth, previewHeight));
        }
    }

    @Override
    public void setOutputSize(int newWidth, int newHeight) {
        if (newWidth == outputWidth && newHeight == outputHeight) {
            return;
        }
        super.setOutputSize(newWidth, newHeight);
        if (isRunning()) {
            handler.removeMessages(MSG_RESIZE);
            handler.sendMessage(handler.obtainMessage(MSG_RESIZE, newWidth, newHeight));
        }
    }

    @Override
    public void run() {
        LogUtils.logInfo(TAG, "Encoder thread started");

        // The handler must be created after Looper.prepare so it binds to this thread's looper;
        // notify wakes startRecording2.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            threadReady = true;
            LogUtils.logInfo(TAG, "Encoder thread ready");
            lock.notify();
        }
        Looper.loop();
        LogUtils.logInfo(TAG, "Encoder thread exiting");

        synchronized (lock) {
            running = false;
            threadReady = false;
            handler = null;
            // Setting textureId to -1 means a later setTextureId before the next start stores its
            // id directly.
            textureId = -1;
        }

        handleStopRecording();
    }

    public void forceKeyFrame() {
        if (!isRunning()) {
            LogUtils.logWarning(TAG, "forceKeyFrame: Not yet running");
            return;
        }

        // Posted at the front of the queue so the key frame request runs before frames already
        // waiting.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_FORCE_KEYFRAME));
    }

    /**
     * Called on the frame producer's thread; the transform is read into texMatrix and that array
     * is the message payload.
     */
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            if (!encoding) {
                return;
            }
        }

        surfaceTexture.getTransformMatrix(texMatrix);
        long timestamp = surfaceTexture.getTimestamp();
        // A zero timestamp marks a frame without valid timing, so it is dropped.
        if (timestamp == 0) {
            LogUtils.logWarning(TAG, " got SurfaceTexture with timestamp of zero");
            return;
        }
        if (lastTimestamp != 0) {
            // A gap over 300,000,000 ns or a backwards timestamp is only logged; the frame is
            // still forwarded.
            if ((timestamp - lastTimestamp) > 300000000 || timestamp < lastTimestamp) {
                LogUtils.logWarning(TAG, " frameAvailable too old frame " + ((timestamp - lastTimestamp + 500000) / 1000000) + "ms");
            }
        }
        lastTimestamp = timestamp;

        // the 64-bit timestamp is split across arg1 (high) and arg2 (low)
        handler.sendMessage(handler.obtainMessage(MSG_FRAME, (int) (timestamp >> 32),
                (int) timestamp, texMatrix));
    }

    public long getBitrate() {
        return bitrate;
    }

    public long getMaxBitrate() {
        return maxBitrateDefault;
    }

    /**
     * Handles encoder state change requests.  The handler is created on the encoder thread.
     */
    private static class EncoderHandler extends Handler {
        /**
         * A weak reference lets queued messages not keep the outer object alive; if it is
         * collected, messages are logged and dropped.
         */
        private WeakReference<VideoEncoderThread> encoderRef;

        EncoderHandler(VideoEncoderThread encoder) {
            encoderRef = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            VideoEncoderThread thread = encoderRef.get();
            if (thread == null) {
                LogUtils.logWarning(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START:
                    thread.handleStartRecording((EGLContext) msg.obj);
                    break;
                case MSG_STOP:
                    thread.handleStopRecording();
                    break;
                case MSG_QUIT:
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_FRAME:
                    // Masking the low word stops sign extension: an arg2 of 0x80000000 would
                    // otherwise set all 32 high bits and corrupt the timestamp.
                    long timestamp = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    thread.encodeFrame((float[]) obj, timestamp);
                    break;
                case MSG_TEXTURE:
                    thread.handleTextureId(msg.arg1);
                    break;
                case MSG_UPDATE_EGL_CONTEXT:
                    thread.handleUpdateEglContext((EGLContext) msg.obj);
                    break;
                case MSG_FORCE_KEYFRAME:
                    thread.handleForceKeyFrame();
                    break;
                case MSG_BEAUTY:
                    thread.handleBeautyLevel(msg.arg1);
                    break;
                case MSG_BITRATE:
                    thread.handleBitrate(msg.arg1);
                    break;
                case MSG_FRAME_RATE:
                    thread.handleFrameRate(msg.arg1);
                    break;
                case MSG_IFRAME_INTERVAL:
                    thread.handleIFrameInterval(msg.arg1);
                    break;
                case MSG_RESIZE:
                    thread.handleResize(msg.arg1, msg.arg2);
                    break;
                case MSG_FILTER_SIZE:
                    thread.handleFilterSize(msg.arg1, msg.arg2);
                    break;
                case MSG_CALLBACK:
                    thread.handleSetCallback();
                    break;
                default:
                    // Unknown message codes throw on the encoder thread, so every posted code
                    // needs a case here.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
