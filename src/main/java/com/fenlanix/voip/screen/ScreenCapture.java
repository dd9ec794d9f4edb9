/*
 * Records the screen into an H.264 MediaCodec encoder and passes each encoded frame to a listener.
 * startCapture keeps the granted MediaProjection. startRecordingAsync then starts one encode
 * thread, which waits for the previous thread to end, configures the encoder at getCaptureSize,
 * mirrors the screen into the encoder's input surface through a virtual display, and runs drain
 * until stopped. stopRecording and the encode thread hand over through encodeThread,
 * previousThread and capturing under this object's lock. Each run therefore owns codec and
 * virtualDisplay alone, and a stale thread cannot clear the state of a newer one. adaptResolution
 * and stopEncoder restart encoding at a new scale while keeping the projection.
 */
package com.fenlanix.voip.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.fenlanix.voip.util.CrashLogger;
import com.fenlanix.voip.video.VideoEncoder;

import java.nio.ByteBuffer;

import app.logging.LogUtils;

/**
 * Records the screen through MediaProjection into an H.264 encoder and hands each encoded frame
 * (config data before key frames) to the listener. startCapture only obtains the projection;
 * startRecordingAsync starts the encoding thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture {

    private static final String TAG = "ScreenCapture";

    /**
     * Both sides are even and at least 2 when produced by getCaptureSize.
     */
    public static class Size {
        public final int width;
        public final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Context context;
    private int requestWidth;
    private int requestHeight;
    private int maxWidth;
    private int maxHeight;
    private int frameRate;
    /** Scale of the capture size chosen by adaptResolution, in percent. */
    private int scalePercent = 100;

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private MediaCodec codec;
    private Thread encodeThread;
    /**
     * The last stopped encode thread. The next thread joins it first so two runs never share the
     * codec and virtualDisplay fields.
     */
    private Thread previousThread;
    /**
     * Volatile because drain reads it each loop without taking the lock.
     */
    private volatile boolean capturing;
    private VideoEncoder.FrameCallback listener;

    /**
     * The one-second byte-counting window behind measuredBitrate. Only the encode thread updates
     * it.
     */
    private long windowStartMs;
    private long windowBytes;
    private int measuredBitrate;

    public ScreenCapture(Context context, int width, int height, int frameRate) {
        this.context = context;
        this.requestWidth = width;
        this.requestHeight = height;
        this.maxWidth = width;
        this.maxHeight = height;
        this.frameRate = frameRate;
    }

    /**
     * Obtains the projection granted by the user (the result of the screen capture intent).
     */
    public boolean startCapture(int resultCode, Intent data) {
        // Any earlier projection is stopped before a new one is requested, so at most one is held.
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null || data == null) {
            return false;
        }
        try {
            // getMediaProjection failures are logged and reported as false.
            projection = manager.getMediaProjection(resultCode, data);
        } catch (Exception e) {
            CrashLogger.logException(e);
            projection = null;
        }
        return projection != null;
    }

    public void setListener(VideoEncoder.FrameCallback listener) {
        this.listener = listener;
    }

    public void setFrameRate(int frameRate) {
        // Values of 0 or less are ignored. A new rate takes effect at the next encoder start,
        // because encodeLoop reads it only when it configures the codec.
        if (frameRate > 0) {
            this.frameRate = frameRate;
        }
    }

    /**
     * Either side at 0 or below turns the limit off in getCaptureSize.
     */
    public void setMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    /**
     * The size frames are captured at: the requested size limited to the maximum size and scaled by
     * the resolution step, keeping the aspect ratio, with even sides.
     */
    public Size getCaptureSize() {
        int w = requestWidth;
        int h = requestHeight;
        if (maxWidth > 0 && maxHeight > 0) {
            // Shrinks only, never enlarges. For example, 1920x1080 with a maximum of 1280x720
            // gives a factor of min(1, 0.667, 0.667), so 1280x720; at 75 percent that becomes
            // 960x540.
            float shrink = Math.min(1f, Math.min((float) maxWidth / w, (float) maxHeight / h));
            w = (int) (w * shrink);
            h = (int) (h * shrink);
        }
        w = w * scalePercent / 100;
        h = h * scalePercent / 100;
        // &~1 clears the low bit to make each side even. For example, 1366 at 50 percent gives
        // 683, which becomes 682. Each side is at least 2.
        return new Size(Math.max(2, w & ~1), Math.max(2, h & ~1));
    }

    public boolean isCapturing() {
        return capturing;
    }

    /** The bits encoded in the last measured second. */
    public int getEncodedBytes() {
        // Updated by countBytes once a full second has passed, and otherwise keeps its last value.
        return measuredBitrate;
    }

    public synchronized void startRecordingAsync() {
        // Does nothing without a projection or while a run is active.
        if (projection == null || capturing) {
            return;
        }
        capturing = true;
        // The thread that was last stopped is captured now, so the new thread waits for exactly
        // that one.
        final Thread previous = previousThread;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (previous != null) {
                    try {
                        previous.join();
                    } catch (InterruptedException e) {
                        synchronized (ScreenCapture.this) {
                            // An interrupted wait clears capturing only if this thread is still
                            // the current one, so a newer run started meanwhile is not cancelled.
                            if (encodeThread == Thread.currentThread()) {
                                capturing = false;
                            }
                        }
                        return;
                    }
                }
                encodeLoop();
            }
        }, TAG);
        encodeThread.start();
    }

    /**
     * Restarts the encoder (the stream starts over with a key frame); the projection is kept.
     */
    public void stopEncoder() {
        // The flag is read before stopRecording clears it, so encoding restarts only if it was
        // running.
        boolean wasCapturing = capturing;
        stopRecording();
        if (wasCapturing) {
            startRecordingAsync();
        }
    }

    /**
     * Picks the capture scale for a bitrate: full size from 600 kbit/s, 3/4 from 300 kbit/s, else
     * half. A changed scale restarts the encoder.
     */
    public void adaptResolution(int bitrate) {
        // For example, 450000 selects 75 percent. Equal scales return without a restart.
        int scale = bitrate >= 600000 ? 100 : bitrate >= 300000 ? 75 : 50;
        if (scale != scalePercent) {
            scalePercent = scale;
            stopEncoder();
        }
    }

    public void release() {
        stopRecording();
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    private void stopRecording() {
        Thread thread;
        // The flag and thread are taken under the lock, but the join happens outside it, because
        // the encode thread needs the lock in isCurrentEncoder and in its finally block.
        synchronized (this) {
            capturing = false;
            thread = encodeThread;
            encodeThread = null;
            if (thread != null) {
                // Remembering the thread lets the next startRecordingAsync wait for it even if the
                // one-second join below times out.
                previousThread = thread;
            }
        }
        // A call made on the encode thread itself, for example from inside the listener, skips the
        // join because the thread cannot wait for itself.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs on the encode thread until drain returns, then releases the virtual display, the codec
     * and the input surface whether or not setup failed.
     */
    private void encodeLoop() {
        Size size = getCaptureSize();
        Surface inputSurface = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.width, size.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // The bitrate is two bits per pixel per second. For example, 960x540 gives 1036800.
            format.setInteger(MediaFormat.KEY_BIT_RATE, size.width * size.height * 2);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // Requests a key frame every 2 seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec allows createInputSurface only after configure and before start.
            inputSurface = codec.createInputSurface();
            codec.start();
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // The virtual display is sized to the capture size but uses the real screen density.
            // It renders straight into the encoder's input surface.
            virtualDisplay = projection.createVirtualDisplay(TAG, size.width, size.height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, inputSurface, null, null);
            drain();
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            synchronized (this) {
                // Only the current thread clears the flag, so a stopped run that finishes late
                // leaves a newer run alone.
                if (encodeThread == Thread.currentThread()) {
                    capturing = false;
                }
            }
            // The virtual display goes first so nothing renders into the surface while the codec
            // shuts down.
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }
                codec.release();
                codec = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
        }
    }

    /**
     * Keeps the latest codec config buffer and a reusable direct frame buffer that grows when a
     * frame needs more room.
     */
    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer config = null;
        ByteBuffer frame = ByteBuffer.allocateDirect(256 * 1024);
        windowStartMs = SystemClock.uptimeMillis();
        windowBytes = 0;
        while (capturing && isCurrentEncoder()) {
            // The 10 ms timeout makes the loop recheck capturing and thread ownership at least
            // that often. Negative results such as a timeout are skipped.
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index < 0) {
                continue;
            }
            ByteBuffer out = codec.getOutputBuffer(index);
            if (out != null && info.size > 0) {
                out.position(info.offset);
                out.limit(info.offset + info.size);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Config data is copied because the output buffer returns to the codec below.
                    config = ByteBuffer.allocateDirect(info.size);
                    config.put(out);
                    config.flip();
                } else {
                    boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    // A key frame carries the config in front of it. For example, a 40000-byte key
                    // frame after 30 bytes of config needs 40030 bytes.
                    int needed = info.size + (keyFrame && config != null ? config.remaining() : 0);
                    if (frame.capacity() < needed) {
                        frame = ByteBuffer.allocateDirect(needed);
                    }
                    frame.clear();
                    if (keyFrame && config != null) {
                        // duplicate leaves the stored config's position unchanged, so it can be
                        // prepended again at the next key frame.
                        frame.put(config.duplicate());
                    }
                    frame.put(out);
                    frame.flip();
                    countBytes(needed);
                    // The listener is read once into a local, so setListener(null) on another
                    // thread cannot slip in between the check and the call.
                    VideoEncoder.FrameCallback callback = listener;
                    if (callback != null) {
                        // The same frame buffer is overwritten by the next frame, so the listener
                        // must use or copy its bytes before it returns.
                        callback.onEncodedFrame(frame, needed, info.presentationTimeUs, keyFrame);
                    }
                }
            }
            // Every dequeued buffer goes back to the codec, including empty ones, or the codec
            // runs out of output buffers.
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }
        LogUtils.logInfo(TAG, "encoding stopped");
    }

    /**
     * Synchronized so the check sees encodeThread as last set by startRecordingAsync or
     * stopRecording.
     */
    private synchronized boolean isCurrentEncoder() {
        return encodeThread == Thread.currentThread();
    }

    private void countBytes(int bytes) {
        windowBytes += bytes;
        long now = SystemClock.uptimeMillis();
        if (now - windowStartMs >= 1000) {
            // The arithmetic is done in long before narrowing. For example, 150000 bytes over 1200
            // ms gives 150000*8*1000/1200 = 1000000.
            measuredBitrate = (int) (windowBytes * 8 * 1000 / (now - windowStartMs));
            windowBytes = 0;
            windowStartMs = now;
        }
    }
}
