/*
 * Wraps an Android H.264 MediaCodec encoder that takes frames through an input Surface, and hands
 * each encoded frame to a FrameCallback, with the codec config data placed before the frame data
 * on key frames. The constructor configures and starts the codec. The caller draws into
 * getInputSurface, calls drainEncoder to collect output, passes true once to finish the stream,
 * then calls release. Each drain first decides whether to signal end of stream or ask for a sync
 * frame. It then reads output buffers without blocking and measures bitrate and frame rate over
 * windows of presentation time. setTargetBitrate and those measurements together steer the bitrate
 * sent to the codec, and a callback must be set before draining or frames are logged and dropped.
 */
package com.fenlanix.voip.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Surface;

import com.fenlanix.voip.util.CrashLogger;

import app.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {

  /**
   * callback for encoded frame
   */
  public interface FrameCallback {

    /**
     * The buffer is the encoder's shared outputBuffer, positioned at 0 with limit size; it is
     * reused and may be reallocated on the next frame, so its contents must be consumed or copied
     * before returning. pts is in microseconds, and when keyFrame is true the buffer starts with
     * the codec config bytes.
     */
    void onEncodedFrame(ByteBuffer buffer, int size, long pts, boolean keyFrame);
  }

  private MediaCodec codec;
  private Surface inputSurface;

  private FrameCallback callback;

  private int width;
  private int height;

  /**
   * Set at start and reset each time a key frame comes out, so isKeyFrameOverdue and the stall
   * check measure from the last key frame actually produced.
   */
  private long startTimeMs;
  /**
   * Time of the last sync-frame request, not of the last key frame; used to throttle requests to
   * one per 50 ms and to space startup requests 500 ms apart.
   */
  private long lastKeyFrameTimeMs;
  /**
   * Startup budget of extra sync-frame requests; each is spent by a timed request and never goes
   * below zero.
   */
  private int pendingKeyFrameRequests = 10;

  private long lastPresentationTimeUs;

  /**
   * Zero until the first output arrives, which keeps the stall check in drainEncoder off until
   * then.
   */
  private long lastOutputTimeMs;

  /**
   * Sent to the codec only in configureCodec, which runs once in the constructor; later changes
   * affect only the overdue check.
   */
  private int iFrameInterval = 20;

  /**
   * Volatile because forceKeyFrame may set it from another thread; drainEncoder clears it when a
   * key frame comes out.
   */
  private volatile boolean forceKeyFrameRequested;

  /**
   * initialBitrate is the fallback for non-positive targets, targetBitrate is the goal,
   * measuredBitrate comes from the last closed window, and adjustedBitrate is the last value sent
   * to the codec.
   */
  private int initialBitrate;
  private int targetBitrate;
  private int measuredBitrate;
  private int adjustedBitrate;

  private int targetFps;
  private int measuredFps;

  // Used for calculating average bitrate and fps over a window
  private int windowBytes;
  private int windowFrames;
  /**
   * Zero means no measurement window is open yet.
   */
  private long windowStartPts;

  private boolean saveToFile = false;

  /** Muxer, used when saving to file. */
  private MediaMuxer muxer;
  /**
   * Stays -1 until the output format is known and the track is added.
   */
  private int muxerTrackIndex = -1;

  /**
   * Holds the codec config output (for AVC, the parameter sets), copied once and prepended to
   * every key frame.
   */
  private ByteBuffer configBuffer;

  /**
   * Used only below Lollipop, where output buffers are indexed from this array.
   */
  ByteBuffer[] outputBuffers;

  /**
   * Buffer holding the encoded frame (with the config data prepended on key frames) that is passed to the callback.
   */
  private ByteBuffer outputBuffer;

  /**
   * Reused for every dequeueOutputBuffer call and overwritten each time.
   */
  private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

  private MediaFormat outputFormat;

  /**
   * Creates a new encoder.
   */
  VideoEncoder(int width, int height, int bitrate, int frameRate) throws IOException {
    // The capability info is only logged; if no encoder lists video/avc, construction fails with a
    // RuntimeException.
    MediaCodecInfo encoderInfo = findEncoder("video/avc");
    if (encoderInfo == null) {
      throw new RuntimeException("No such codec video/avc");
    }
    MediaCodecInfo.CodecCapabilities capabilities = encoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      if (VERSION.SDK_INT >= VERSION_CODES.M) {
        int maxSupportedInstances = capabilities.getMaxSupportedInstances();
        LogUtils.logDebug("VSVideoEncoder", "supportedFrameRates: " + maxSupportedInstances);
      }
      if (VERSION.SDK_INT >= VERSION_CODES.N) {
        boolean supported = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_IntraRefresh);
        LogUtils.logDebug("VSVideoEncoder", "intra-refresh: " + supported);
      }
      LogUtils.logDebug("VSVideoEncoder", "complexRange: " + capabilities.getEncoderCapabilities().getComplexityRange());
      LogUtils.logDebug("VSVideoEncoder", "profileLevels");
      for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
        LogUtils.logDebug("VSVideoEncoder", "profile " + profileLevel.profile + ", level: " + profileLevel.level);
      }
      MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
      LogUtils.logDebug("VSVideoEncoder", "supportedFrameRates: " + videoCapabilities.getSupportedFrameRates());
      LogUtils.logDebug("VSVideoEncoder", "widthAlignment: " + videoCapabilities.getWidthAlignment() + ", heightAlignment:" + videoCapabilities.getHeightAlignment());
      LogUtils.logDebug("VSVideoEncoder", "areSizeAndRateSupported: " + videoCapabilities.areSizeAndRateSupported(width, height, frameRate));
      LogUtils.logDebug("VSVideoEncoder", "BitrateRange: " + videoCapabilities.getBitrateRange());
      LogUtils.logDebug("VSVideoEncoder", "getSupportedWidths:" + videoCapabilities.getSupportedWidths());
      LogUtils.logDebug("VSVideoEncoder", "getSupportedHeights:" + videoCapabilities.getSupportedHeights());
    }


    // Starts small and is replaced by a larger direct buffer in drainEncoder whenever a frame does
    // not fit.
    outputBuffer = ByteBuffer.allocateDirect(1024);
    codec = MediaCodec.createEncoderByType("video/avc");

    this.width = width;
    this.height = height;

    pendingKeyFrameRequests = 10;

    // Store target and current bitrate
    initialBitrate = bitrate;
    adjustedBitrate = bitrate;
    targetBitrate = bitrate;
    measuredBitrate = bitrate;

    measuredFps = frameRate;
    targetFps = frameRate;

    // If configure throws, the constructor returns with the codec unstarted and no input surface.
    if (!configureCodec()) {
      return;
    }

    // Must be called after configure.
    inputSurface = codec.createInputSurface();

    codec.start();

    // Both timers start at the same instant, so the first overdue and startup checks count from
    // codec start.
    lastKeyFrameTimeMs = startTimeMs = SystemClock.uptimeMillis();

    // Below Lollipop the output buffer array is fetched once here and refetched on
    // INFO_OUTPUT_BUFFERS_CHANGED.
    if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
      try {
        outputFormat = codec.getOutputFormat();
        LogUtils.logDebug("VSVideoEncoder","encoder output format changed: " + outputFormat);
      } catch (IllegalStateException e) {
        CrashLogger.logException(e);
      }
      try {
        outputBuffers = codec.getOutputBuffers();
      } catch (IllegalStateException e) {
        CrashLogger.logException(e);
      }
    }

    // Writes to temp.mp4 under external storage, or at the filesystem root if storage is not
    // mounted; any old file is deleted, and the muxer is started later once the output format is
    // known.
    if (saveToFile) {

      String fp;
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        File f = Environment.getExternalStorageDirectory();
        fp = f.getAbsolutePath() + "/temp.mp4";
      } else {
        fp = "/temp.mp4";
      }

      LogUtils.logDebug("VSVideoEncoder", "save video " + fp);

      try {
        File file = new File(fp);
        if (file.isFile() && file.exists()) {
          file.delete();
        }
      } catch (Exception e) {
        CrashLogger.logException(e);
      }

      muxer = new MediaMuxer(fp, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

  }

  /**
   * Drops a request made less than 50 ms after the previous one; e.g. last at 1000 ms, a call at
   * 1030 is ignored and one at 1060 is sent. The timestamp is updated even below KitKat, where no
   * request can be sent.
   */
  private void requestKeyFrame(long now) {

    long elapsed = now - lastKeyFrameTimeMs;
    if (elapsed > 0 && elapsed < 50) {
      return;
    }
    LogUtils.logDebug("VSVideoEncoder","requestKeyFrame " + elapsed + "ms");
    lastKeyFrameTimeMs = now;
    if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
      try {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(params);
      } catch (IllegalStateException e) {
        LogUtils.logError("VSVideoEncoder","requestKeyFrame failed");
        CrashLogger.logException(e);
      }
    }
  }

  /**
   * Linear scan returning the first encoder whose supported types match case-insensitively, or
   * null if none do.
   */
  private static MediaCodecInfo findEncoder(String mimeType) {

    int n = MediaCodecList.getCodecCount();
    for (int i = 0; i < n; i++) {
      MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
      if (!ci.isEncoder()) {
        continue;
      }

      String[] supportedTypes = ci.getSupportedTypes();
      for (int j = 0; j < supportedTypes.length; j++) {
        if (supportedTypes[j].equalsIgnoreCase(mimeType)) {
          return ci;
        }
      }
    }
    return null;
  }

  /**
   * Builds the AVC format from the stored size, targetBitrate, targetFps and iFrameInterval, with
   * surface input and constant-bitrate mode. It returns false, after logging, if configure throws.
   */
  private boolean configureCodec() {
    MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);

    if (Build.VERSION.SDK_INT >= 18) {
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    } else {
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }

    format.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      format.setInteger(MediaFormat.KEY_PRIORITY, 0);             // 0 - realtime encoding
    }

    if (Build.VERSION.SDK_INT >= 21) {
      format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
    } else {
      format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
    }

    // The operating rate is set only above 30 fps and on Marshmallow or later.
    if(targetFps > 30 && VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      format.setInteger(MediaFormat.KEY_OPERATING_RATE, targetFps);
    }

    format.setInteger(MediaFormat.KEY_FRAME_RATE, targetFps);

    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);   // Seconds between I-frames

    LogUtils.logDebug("VSVideoEncoder", "setEncoderFormat: " + format);

    try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      return true;
    } catch (Exception e) {
      CrashLogger.logException(e);
      return false;
    }
  }

  /**
   * Overdue if more than 1.5 intervals have passed since the last key frame (20 s interval gives
   * 30000 ms), or if a forced request is pending and the last request was over 1 s ago.
   */
  private boolean isKeyFrameOverdue(long total) {
    return total > startTimeMs + iFrameInterval * 1000 * 3 / 2 || (forceKeyFrameRequested && total > lastKeyFrameTimeMs + 1000);
  }

  /**
   * Changes the bitrate on the running codec through setParameters; below KitKat nothing is sent.
   */
  private void updateBitrate(int target) {
    LogUtils.logDebug("VSVideoEncoder", "updateBitrate " + target + ",target "+ targetBitrate + ",current " + measuredBitrate + ",fps " + measuredFps +", targetFps " + targetFps);

    if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
      try {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, target);
        codec.setParameters(params);
      } catch (IllegalStateException e) {
        CrashLogger.logException(e);
      }
    }
  }

  /**
   * Returns the presentation time in microseconds of the last buffer dequeued. Step 1 checks, in
   * priority order: end of stream, an overdue key frame, a startup request, then a stall where no
   * output came for over 1 s and the last key frame is more than 200 ms old.
   */
  public long drainEncoder(boolean endOfStream) {
    long now = SystemClock.uptimeMillis();

    //### Step 1. Send EOS, or request a key frame if needed.
    if (endOfStream) {
      try {
        LogUtils.logDebug("VSVideoEncoder","sending EOS to encoder");
        codec.signalEndOfInputStream();
      } catch (IllegalStateException e) {
        CrashLogger.logException(e);
        // If end of stream cannot be signalled, nothing is drained.
        return lastPresentationTimeUs;
      }
    } else if (isKeyFrameOverdue(now)) {
      if (pendingKeyFrameRequests > 0) {
        pendingKeyFrameRequests--;
      }
      requestKeyFrame(now);
    } else if (pendingKeyFrameRequests > 0 && now > lastKeyFrameTimeMs + 500) {
      requestKeyFrame(now);
      pendingKeyFrameRequests -= 1;
    } else if (lastOutputTimeMs != 0) {
      if (now > lastOutputTimeMs + 1000 && now > startTimeMs + 200) {
        LogUtils.logInfo("VSVideoEncoder","Too late , required keyframe, latency " + (now - lastOutputTimeMs) + " ms");
        requestKeyFrame(now);
      }
    }

    // Fetches the array lazily in case the constructor's fetch failed.
    if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
      try {
        if (outputBuffers == null) {
          outputBuffers = codec.getOutputBuffers();
        }
      } catch (IllegalStateException e) {
        CrashLogger.logException(e);
      }
    }
    boolean frameAdjustRequired = false;
    // Timeout 0 makes each dequeue non-blocking; the 100 limit bounds the spin while waiting for
    // end of stream.
    int tryAgainLimit = 100;
    //### Step 2. Get encoded result.
    while (tryAgainLimit-- > 0) {
      int encoderStatus;
      try {
        encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);
      } catch (IllegalStateException e) {
        CrashLogger.logException(e);
        break;
      }

      if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        // no output available
        if (!endOfStream) {
          break;      // out of while
        }
        LogUtils.logDebug("VSVideoEncoder","no output available, spinning to await EOS");

      } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
          outputBuffers = codec.getOutputBuffers();
        }
      } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

        MediaFormat newFormat = codec.getOutputFormat();
        LogUtils.logDebug("VSVideoEncoder","encoder output format changed: " + newFormat);
        // Only one track is ever added, so the muxer is started immediately after adding it.
        if (saveToFile) {
          if (muxerTrackIndex > -1) {
            LogUtils.logWarning("VSVideoEncoder","drainEncoder: Mux already add track");
          } else {
            muxerTrackIndex = muxer.addTrack(newFormat);
            muxer.start();
          }
        }
      } else if (encoderStatus < 0) {
        LogUtils.logInfo("VSVideoEncoder","unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
      } else { // encoderStatus >= 0
        // Normal flow: get the encoded output buffer and hand it to the callback.
        ByteBuffer encodedData;
        if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
          encodedData = outputBuffers[encoderStatus];
        } else {
          encodedData = codec.getOutputBuffer(encoderStatus);
        }

        if (encodedData == null) {
          throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
        }

        encodedData.position(bufferInfo.offset);
        encodedData.limit(bufferInfo.offset + bufferInfo.size);

        long time = SystemClock.uptimeMillis();

        // Handle codec config data
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
          // The config copy is sized exactly to the data, opens the measurement window and counts
          // as output for the stall check.
          configBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
          configBuffer.put(encodedData);
          lastPresentationTimeUs = windowStartPts = bufferInfo.presentationTimeUs;
          lastOutputTimeMs = time;
        } else {
          if (saveToFile && muxerTrackIndex > -1) {
            muxer.writeSampleData(muxerTrackIndex, encodedData, bufferInfo);
          }

          // Reset the output buffer
          outputBuffer.rewind();
          outputBuffer.limit(outputBuffer.capacity());


          // On i-frames, add our config buffer before the encoded data
          boolean keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
          int frameSize = bufferInfo.size;
          if (keyFrame) {
            forceKeyFrameRequested = false;
            LogUtils.logInfo("VSVideoEncoder", "got keyframe: " + (time - startTimeMs) + "ms");
            // Restarts the overdue interval from this key frame's arrival.
            startTimeMs = time;
            // For example, 30 config bytes plus a 5000-byte frame gives 5030; the buffer is
            // replaced only when it is too small, so it only grows.
            frameSize += configBuffer.capacity();
            if (outputBuffer.capacity() < frameSize) {
              outputBuffer = ByteBuffer.allocateDirect(frameSize);
            }

            configBuffer.rewind();
            outputBuffer.put(configBuffer);
          } else {
            if (outputBuffer.capacity() < frameSize) {
              outputBuffer = ByteBuffer.allocateDirect(frameSize);
            }
          }

          encodedData.position(bufferInfo.offset);
          encodedData.limit(bufferInfo.offset + bufferInfo.size);

          outputBuffer.put(encodedData);
          // Leaves the consumer a view of exactly the frame bytes, with the config bytes first on
          // key frames.
          outputBuffer.rewind();
          outputBuffer.limit(frameSize);

          lastOutputTimeMs = time;

          // Measure bitrate and fps once some history has built up
          if (windowStartPts == 0) {
            windowStartPts = bufferInfo.presentationTimeUs;
            windowBytes = 0;
            windowFrames = 0;
          } else if (bufferInfo.presentationTimeUs - windowStartPts > 500 * 1000 && windowFrames > 15) {
            long window = bufferInfo.presentationTimeUs - windowStartPts;
            measuredBitrate = (int) (windowBytes * 8 * 1000000L / window);
            measuredFps = (int) (1000 * 1000L * windowFrames / window);
            windowStartPts = bufferInfo.presentationTimeUs;
            windowBytes = 0;
            windowFrames = 0;
            frameAdjustRequired = true;
          }
          
          windowBytes += frameSize;
          windowFrames++;

          // Hand the encoded frame to the callback
          if (callback != null) {
            callback.onEncodedFrame(outputBuffer, frameSize, bufferInfo.presentationTimeUs, keyFrame);
          } else {
            LogUtils.logWarning("VSVideoEncoder", "drainEncoder: no data callback");
          }
        }

        // Released without rendering; the pts is recorded for config buffers as well as frames.
        codec.releaseOutputBuffer(encoderStatus, false);
        lastPresentationTimeUs = bufferInfo.presentationTimeUs;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          if (!endOfStream) {
            LogUtils.logInfo("VSVideoEncoder","reached end of stream unexpectedly");
          } else {
            LogUtils.logDebug("VSVideoEncoder","end of stream reached");
          }
          break;      // out of while
        }
      }
    }

    // Adjust the encoder bitrate if needed
    if (frameAdjustRequired && !endOfStream) {
      if ((1.2 * measuredBitrate) < targetBitrate) {
        if (adjustedBitrate < targetBitrate) {
          adjustedBitrate += Math.max(200, adjustedBitrate / 10);
          if (adjustedBitrate > targetBitrate) {
            adjustedBitrate = targetBitrate;
          }
          updateBitrate(adjustedBitrate);
        }
      } else if (measuredBitrate > 2 * targetBitrate) {
        int target = targetBitrate / 2;
        if (target < adjustedBitrate) {
          adjustedBitrate = target;
          updateBitrate(target);
        }
      }
    }

    return lastPresentationTimeUs;
  }

  /**
   * Only sets the flag; the request is sent by a later drainEncoder once more than 1 s has passed
   * since the last request.
   */
  public void forceKeyFrame() {
    forceKeyFrameRequested = true;
    LogUtils.logDebug("VSVideoEncoder", "forceKeyFrame");
  }

  /**
   * Returns the constructor bitrate until the first measurement window closes.
   */
  public long getBitrate() {
    return measuredBitrate;
  }

  public int getFps() {
    return measuredFps;
  }

  public Surface getInputSurface() {
    return inputSurface;
  }

  /** Releases encoder resources. */
  public void release() {
    try {
      if (codec != null) {
        codec.stop();
        codec.release();
        codec = null;
      }
    } catch (Exception e) {
      CrashLogger.logException(e);
    }
    if (Build.VERSION.SDK_INT >= 18) {
      if (muxer != null) {
        muxer.stop();
        muxer.release();
      }
    }
  }

  public void setCallback(FrameCallback callback) {
    this.callback = callback;
  }

  /**
   * Affects only isKeyFrameOverdue after construction, since the codec is not reconfigured.
   */
  public void setIFrameInterval(int seconds) {
    iFrameInterval = seconds;
  }

  /**
   * Non-positive targets fall back to the initial bitrate, there is a floor of 50, and a repeat
   * value is a no-op. Above 200000 the codec restarts at half: 1,000,000 sends 500,000, and
   * drainEncoder raises it step by step.
   */
  public void setTargetBitrate(int target) {
    if (target <= 0) {
      target = initialBitrate;
    }
    if (target < 50) {
      target = 50;
    }

    if (targetBitrate == target) {
      return;
    }

    LogUtils.logDebug("VSVideoEncoder","setTargetBitrate: " + target + " current " + measuredBitrate + ", fps " + measuredFps + ",targetFps " + targetFps);

    targetBitrate = target;
    if (targetBitrate > 200000) {
      target /= 2;
    }
    adjustedBitrate = target;
    updateBitrate(target);
  }

}
