/*
 * Serves the remote service interface of a SIP voice and video client, forwarding most calls to
 * one SipClient made by createClient and returning fixed fallback values while none exists.
 * Outgoing video reaches the client by three routes: frames placed in a shared memory file and
 * announced through transferCall, frames streamed over a pipe and parsed by a background thread
 * into writeCameraData, and camera or screen capture objects chosen through sendCommand. Both
 * frame routes share lastPts and timestamp, so each continues from the values the other left. An
 * AudioRouter turns route changes into echo cancellation and loudspeaker settings, and a heartbeat
 * clears the client after a fourth miss without a reset.
 */
package com.fenlanix.voip.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Surface;

import com.fenlanix.voip.ISipClientCallEvent;
import com.fenlanix.voip.ISipClientCamera;
import com.fenlanix.voip.ISipClientSipEvent;
import com.fenlanix.voip.SipClient;
import com.fenlanix.voip.VoIPCallCallback;
import com.fenlanix.voip.VoIPCaptureCallback;
import com.fenlanix.voip.VoIPVideoCallback;
import com.fenlanix.voip.audio.AudioRouter;
import com.fenlanix.voip.listener.AudioRouteListener;
import com.fenlanix.voip.model.SipAccount;
import com.fenlanix.voip.receiver.AudioHelper;
import com.fenlanix.voip.util.CrashLogger;

import app.logging.LogUtils;
import app.logging.NetworkUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Methods that reach the client check it for null first, so calls made before createClient or
 * after destroy or destroyClient become no-ops or return the negative or empty value each method
 * defines.
 */
public class SipClientRemoteStub extends ISipClientRemoteService.Stub {

    private final String TAG = SipClientRemoteStub.class.getSimpleName();

    /**
     * Null until createClient succeeds; set back to null by a failed create, by destroy and by
     * destroyClient.
     */
    private SipClient client = null;

    /**
     * 1 MiB shared memory file created by getCaptureDescriptor, with its descriptor fetched by
     * reflection; unhold releases the file and descriptor together.
     */
    private MemoryFile inputMemoryFile = null;
    /**
     * Pipe descriptor the current reader thread was started on; setCameraInputFile compares
     * against it so passing the same descriptor again does not start a second reader.
     */
    private ParcelFileDescriptor cameraInputFile;
    private FileDescriptor inputFileDescriptor = null;
    /**
     * 512 KiB scratch array for one frame; allocated when getCaptureDescriptor first creates the
     * memory file and again by setCameraInputFile, and dropped by unhold.
     */
    private byte[] frameBuffer = null;
    /**
     * Last pts seen on either frame route; 0 means none yet, which makes the next non-key frame
     * restart timestamp at 0.
     */
    private long lastPts = 0;
    /**
     * Timestamp in 90 kHz ticks sent with each frame, masked to 32 bits whenever it is
     * non-negative.
     */
    private long timestamp = 0;
    /**
     * Timestamp of the last key frame in transferCall; the next key frame adds elapsed ticks to
     * it.
     */
    private long baseTimestamp = 0;
    /**
     * 0 until the first transferCall frame, then the uptime in milliseconds of the last key frame,
     * which key frame timestamps count from.
     */
    private long startTime = 0;

    private Context context;
    private AudioRouter audioManager;

    /**
     * Capture size limits are applied to the camera and screen capture when they are created and
     * whenever setLocalPort changes them.
     */
    private int maxCaptureWidth = 720;
    private int maxCaptureHeight = 1280;
    private int maxFrameRate = 24;

    /**
     * Cached so createClient can apply a mute state chosen before a client existed; isHeld returns
     * it.
     */
    private boolean muted = false;

    /**
     * Applied to each new client in createClient; later loudspeaker changes go straight to the
     * client from setSoundType and leave this field unchanged.
     */
    private boolean loudspeaker = true;


    /**
     * Capture callback from addMessageCallback; given to each camera and screen capture at
     * creation and pushed to live ones when replaced.
     */
    private VoIPCaptureCallback callback;

    //------------------------------

    SipClientRemoteStub(Context c) {
        // The heartbeat listener field is initialised before this body runs, so
        // SipServiceHeartbeat receives a non-null listener. The route listener maps speaker to
        // setSoundType code 3 in every case, while wired 1, earpiece 4 and Bluetooth 2 are applied
        // only when getState() returns 4.
        context = c;

        // setup heartbeat
        this.heartbeat = new SipServiceHeartbeat(heartbeatListener);

        audioManager = new AudioRouter(c);
        audioManager.setAudioRouteListener(new AudioRouteListener() {


            @Override
            public void onSpeakerRoute(boolean on) {
                LogUtils.logDebug(TAG, "onSpeaker");
                setSoundType(3);
            }

            @Override
            public void onWiredRoute(boolean on) {
                LogUtils.logDebug(TAG, "onHeadset");
                // getState() returns -2 without a client, so these three routes are ignored until
                // a client exists.
                if (getState() == 4) {
                    setSoundType(1);
                }
            }

            @Override
            public void onEarpieceRoute(boolean on) {
                LogUtils.logDebug(TAG, "onEarPhone");
                if (getState() == 4) {
                    setSoundType(4);
                }
            }

            @Override
            public void onBluetoothRoute(boolean on) {
                LogUtils.logDebug(TAG, "onBluetoothA2dp");
                if (getState() == 4) {
                    setSoundType(2);
                }
            }

        });

    }

    /**
     * Looks up MemoryFile's public getFileDescriptor by reflection and returns null after logging
     * any of the four reflective failures; getCaptureDescriptor then closes the new memory file
     * and fails.
     */
    private FileDescriptor getFileDescriptorOf(MemoryFile file) {
        Class<? extends MemoryFile> aClass = file.getClass();
        Method getFileDescriptor;
        try {
            getFileDescriptor = aClass.getMethod("getFileDescriptor");
            Object invoke = getFileDescriptor.invoke(file);
            return (FileDescriptor) invoke;
        } catch (NoSuchMethodException e) {
            LogUtils.logError(TAG, "Cann't find getFileDescriptor method from class MemoryFile");
        } catch (IllegalArgumentException e) {
            LogUtils.logError(TAG, "Illegal Argument while calling getFileDescriptor method of MemoryFile");
        } catch (IllegalAccessException e) {
            LogUtils.logError(TAG, "Illegal Access while calling getFileDescriptor method of MemoryFile");
        } catch (InvocationTargetException e) {
            LogUtils.logError(TAG, "Invocation Error while calling getFileDescriptor method of MemoryFile");
        }
        return null;
    }

    /**
     * Maps NetworkUtils.getNetworkType3 codes 1 to 4 onto the labels that connect sends with
     * registration; any other code, including 0, becomes "unknown".
     */
    private String getNetworkTypeName() {
        switch (NetworkUtils.getNetworkType3(context)) {
            case 1:
                return "2g";
            case 2:
                return "3g";
            case 3:
                return "4g";
            case 4:
                return "wifi";
            default:
                return "unknown";
        }
    }

    //--------------private----------------
    private SipClientCamera camera;

    /**
     * Creates the camera on first use only when asked, applying the current size limit and capture
     * callback; with createIfNotExist false it can return null. The constructor's context must be
     * a VOIPService or the cast throws ClassCastException.
     */
    private SipClientCamera getCamera(boolean createIfNotExist) {
        if (this.camera == null && createIfNotExist) {
            this.camera = new SipClientCamera((VOIPService) this.context, this);
            this.camera.setResolution(this.maxCaptureWidth, this.maxCaptureHeight);
            this.camera.setRemoteCallback(this.callback);
        }
        return this.camera;
    }

    private SipClientScreenCapture screenCapture;

    /**
     * Same lazy pattern as getCamera for screen capture; sendCommand only reaches it on API 21 and
     * above.
     */
    private SipClientScreenCapture getScreenCapture(boolean createIfNotExist) {
        if (this.screenCapture == null && createIfNotExist) {
            this.screenCapture = new SipClientScreenCapture((VOIPService) this.context, this);
            this.screenCapture.setResolution(this.maxCaptureWidth, this.maxCaptureHeight);
            this.screenCapture.setRemoteCallback(this.callback);
        }
        return this.screenCapture;
    }

    /**
     * Heartbeat timeouts since the last reset; zeroed by resetHeartbeat, by setVideoEnabled(true)
     * and after the fourth miss triggers clear().
     */
    int heartbeatMissCount = 0;
    private SipServiceHeartbeat heartbeat;
    private SipServiceHeartbeat.OnHeartbeatTimeoutListener heartbeatListener = new SipServiceHeartbeat.OnHeartbeatTimeoutListener() {
        @Override
        public void onHeartbeatTimeout() {
            // Example: misses one to three each broadcast a timeout intent; the fourth raises the
            // count to 4, which exceeds 3, so the client is cleared, the heartbeat stops and
            // counting restarts at 0.
            heartbeatMissCount++;
            if (heartbeatMissCount > 3) {
                LogUtils.logWarning(TAG, "WARN: heartbeat is timeout, clear");
                clear();
                heartbeat.stop();
                heartbeatMissCount = 0;
            } else {
                LogUtils.logWarning(TAG, "WARN: heartbeat is timeout, broadcast " + context.getPackageName());
                Intent heartbeatIntent = new Intent();
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages
                // that are in the stopped state.
                heartbeatIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND, not part of the public SDK
                    heartbeatIntent.addFlags(0x01000000);
                }
                heartbeatIntent.setAction("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_HBTIMEOUT");
                // The category is this app's package name, so only receivers whose filter lists
                // both that category and the action get the intent.
                heartbeatIntent.addCategory(context.getPackageName());
                // Sent as an ordered broadcast with no required permission, so matching receivers
                // get it one at a time.
                context.sendOrderedBroadcast(heartbeatIntent, null);
            }
        }
    };

    /**
     * Picks the echo cancellation mode and the loudspeaker state for the given audio route.
     */
    private void setSoundType(int soundType) {

        LogUtils.logDebug(TAG, "soundType: " + soundType);

        // -1 is left for wired (1) and Bluetooth (2). Example: speaker route 3 on API 23 without
        // low-latency audio gives aecType 100 and turns the loudspeaker on; wired route 1 gives -1
        // and turns it off.
        int aecType = -1;

        // 有线耳机(1)和蓝牙(2)不设置回声消除
        if (soundType != 1 && soundType != 2) {
            // 如果是低延迟，就使用10
            if (AudioHelper.hasLowLatencyAudio(context)) {
                aecType = 10;
            } else {
                // 如果是5.0以上就选择100
                if (Build.VERSION.SDK_INT >= 21) {
                    aecType = 100;
                } else if (Build.VERSION.SDK_INT >= 17) {
                    aecType = 200;
                    LogUtils.logDebug(TAG, " 这是5.0以下 " + aecType);
                } else {
                    aecType = 400;
                    LogUtils.logDebug(TAG, " 这是4.2以下 " + aecType);
                }
            }
        }

        if (client != null) {
            // Only route 3 enables the loudspeaker; every other code turns it off.
            client.louderspeaker(soundType == 3);
        }
        // isLineActive hands aecType to the client's aec call and does nothing without a client.
        isLineActive(aecType);
    }

    /**
     * Switches the outgoing video source: 0 stops all capture, 1 and 2 open the camera with cmd
     * passed to openCamera, 3 starts screen capture. captureSource records the active choice so
     * repeating 1 or 2 skips reopening. Returns false without a client, which also means destroy
     * and clear skip capture cleanup then; any other cmd returns false.
     */
    @Override
    public boolean sendCommand(int cmd, Bundle extras) {
        if (client == null)
            return false;
        boolean result = false;
        switch (cmd) {
            case 0: {
                if (camera != null) {
                    camera.closeCamera();
                    camera = null;
                }
                if (Build.VERSION.SDK_INT >= 21 && screenCapture != null) {
                    screenCapture.stopCapture();
                    screenCapture = null;
                }
                // Case 0 never reads extras, which is why destroy and clear can pass null.
                result = client.setCaptureSource(CAPTURE_SOURCE_VIDEO_NONE);
                this.captureSource = CAPTURE_SOURCE_VIDEO_NONE;
            }

            break;

            case 1:
            case 2: {
                // Extras are read only when the source changes and must then be non-null; missing
                // keys default to 360x640 at 25 fps.
                if (captureSource != cmd) {
                    int width = extras.getInt("width", 360);
                    int height = extras.getInt("height", 640);
                    int fps = extras.getInt("frame_rate", 25);
                    this.camera = getCamera(true);
                    this.camera.setRemoteCallback(this.callback);
                    this.camera.setResolution(this.maxCaptureWidth, this.maxCaptureHeight);
                    // On open failure the client is told there is no source and the method returns
                    // false at once.
                    if (!camera.openCamera(cmd, width, height, fps)) {
                        LogUtils.logWarning(TAG, "openCamera Failed");
                        client.setCaptureSource(CAPTURE_SOURCE_VIDEO_NONE);
                        captureSource = CAPTURE_SOURCE_VIDEO_NONE;
                        return false;
                    } else {
                        captureSource = cmd;
                    }

                }
                // The client source is set again even when the camera was already open; only if
                // the client accepts is screen capture stopped and the camera installed as camera
                // ops and activated, otherwise the camera is closed and the source reset to none.
                result = client.setCaptureSource(cmd);
                if (result) {
                    if (Build.VERSION.SDK_INT >= 21 && this.screenCapture != null) {
                        this.screenCapture.stopCapture();
                        this.screenCapture = null;
                    }

                    this.setCameraOps(camera);
                    camera.activate();

                } else {
                    camera.closeCamera();
                    this.camera = null;
                    captureSource = CAPTURE_SOURCE_VIDEO_NONE;
                }
            }
            break;

            case 3: {
                // Any open camera is closed first; below API 21 the method then returns the
                // initial false without touching the client.
                if (camera != null) {
                    camera.closeCamera();
                    camera = null;
                    captureSource = CAPTURE_SOURCE_VIDEO_NONE;
                }
                if (Build.VERSION.SDK_INT < 21 || (screenCapture = this.getScreenCapture(true)) == null) {
                    return result;
                }
                // KEY_RESULTCODE and KEY_INTENT are passed unchanged to startCapture; extras must
                // be non-null here and a missing result code reads as 0.
                int resultCode = extras.getInt("KEY_RESULTCODE");
                Intent data = extras.getParcelable("KEY_INTENT");
                screenCapture.setRemoteCallback(this.callback);
                if (!screenCapture.startCapture(resultCode, data)) {
                    LogUtils.logWarning(TAG, "sharescreen Failed");
                    result = false;
                } else {
                    // captureSource becomes 3 before the client is asked; if the client refuses,
                    // the capture is stopped and the source reset to none.
                    captureSource = cmd;
                    result = client.setCaptureSource(cmd);
                    if (result) {

                        this.setCameraOps(screenCapture);
                        // Once installed as the client's camera ops the screen capture is paused,
                        // not stopped.
                        screenCapture.pauseCapture();
                        LogUtils.logInfo(TAG, "sharescreen startBroadcast");
                    } else {
                        screenCapture.stopCapture();
                        this.screenCapture = null;
                        captureSource = CAPTURE_SOURCE_VIDEO_NONE;
                    }
                }
            }
            break;
        }
        return result;
    }

    /**
     * 0 for none, otherwise the cmd last applied by sendCommand (1, 2 or 3); returned by
     * getRegisterState and applied to each new client in createClient.
     */
    private int captureSource = CAPTURE_SOURCE_VIDEO_NONE;

    //---------------AIDL Interface-----------------------

    void startHeartbeat() {
        this.heartbeat.start();
    }

    /**
     * Stops the heartbeat and clears the miss count; setVideoEnabled(true) starts it again.
     */
    void resetHeartbeat() {
        heartbeatMissCount = 0;
        heartbeat.stop();
    }


    /**
     * Creates the memory file and frame buffer on the first call only, then returns a fresh
     * duplicate of the same descriptor each time, so the caller can close its copy without closing
     * this side's descriptor. transferCall later reads frames out of this file.
     */
    @Override
    public ParcelFileDescriptor getCaptureDescriptor() {
        if (inputMemoryFile == null) {
            try {
                inputMemoryFile = new MemoryFile("hardware_encoder_input_memory_file", DIRECT_MEMORY_BUFFER_MAX_SIZE);
                inputFileDescriptor = getFileDescriptorOf(inputMemoryFile);
                // If the reflective descriptor lookup fails, the new file is closed and the field
                // reset so the next call tries again from scratch.
                if (inputFileDescriptor == null) {
                    inputMemoryFile.close();
                    inputMemoryFile = null;
                    return null;
                }
                frameBuffer = new byte[BUFFER_MAX_SIZE];
            } catch (IOException e) {
                LogUtils.logError(TAG, "Failed to create memory file for input");
                return null;
            }
        }

        try {
            return ParcelFileDescriptor.dup(inputFileDescriptor);
        } catch (IOException exception) {
            CrashLogger.logException(exception);
            return null;
        }
    }

    boolean isClientCreated() {
        return this.client != null;
    }

    /**
     * Applies cached mute, loudspeaker and capture source before create so choices made while no
     * client existed carry over. Event listeners are attached only after a successful create; on
     * failure client stays null and callers get the no-client fallbacks.
     */
    public void createClient(SipAccount account, ISipClientSipEvent sipevts, ISipClientCallEvent callevts) {
        client = new SipClient(account);
        client.mute(muted);
        client.louderspeaker(loudspeaker);
        client.setCaptureSource(captureSource);
        if (client.create(context)) {
            setClientEvents(sipevts, callevts);
            LogUtils.logInfo(TAG, "sip client create success!");
        } else {
            client = null;
            LogUtils.logWarning(TAG, "sip client create failure!");
        }
    }

    /**
     * Copies one frame out of the shared memory file and forwards it with a timestamp. Returns
     * false without a client or memory file, for an out-of-range offset and size, or when the read
     * fails.
     */
    @Override
    public boolean transferCall(int offset, int size, long pts, long currentTimeMillis, boolean keyFrame) {
        if (this.client == null) {
            return false;
        }
        if (this.inputMemoryFile == null) {
            return false;
        }

        // offset + size is checked against the 512 KiB frame buffer, not the 1 MiB memory file. If
        // the int sum overflows it turns negative and is caught by the <= 0 test, which also
        // rejects an empty frame at offset 0. A rejected range is logged and the frame is dropped.
        if (offset < 0 || size < 0 || offset + size <= 0 || offset + size > BUFFER_MAX_SIZE) {
            LogUtils.logError(TAG, "Frame size is too large, offset: " + offset + "size: " + size + ", inputMemoryFileSize: " + DIRECT_MEMORY_BUFFER_MAX_SIZE);
            return false;
        } else {
            try {
                // Reads size bytes from offset in the memory file into the start of frameBuffer,
                // so the wrapped buffer below always begins at 0.
                inputMemoryFile.readBytes(frameBuffer, offset, 0, size);
            } catch (IOException e) {
                LogUtils.logError(TAG, "Failed to read frame from input memory file");
                return false;
            }
        }

        // The first frame fixes the uptime that key frame timestamps count from.
        if (startTime == 0) {
            startTime = SystemClock.uptimeMillis();
            baseTimestamp = 0;
        }

        if (keyFrame) {
            // Key frames take their timestamp from uptime rather than pts: 40 ms since the last
            // key frame adds 40 * 90 = 3600 ticks, and that moment becomes the new base.
            timestamp = baseTimestamp + (SystemClock.uptimeMillis() - startTime) * CLOCK_RATE_KHZ;
            startTime = SystemClock.uptimeMillis();
            baseTimestamp = timestamp;
        } else {
            // Other frames advance by the pts difference times 90, divided by 1000 with rounding:
            // a difference of 33333 adds (2999970 + 500) / 1000 = 3000 ticks. A lower pts moves
            // the timestamp back the same way, and lastPts 0 restarts it at 0.
            if (lastPts == 0) {
                timestamp = 0;
            } else if (pts > lastPts) {
                timestamp += (((pts - lastPts)) * CLOCK_RATE_KHZ + 500) / 1000;
            } else {
                LogUtils.logWarning(TAG, "Timestamp reorder pts: " + pts + ", inputpts: " + lastPts);
                timestamp -= (((lastPts - pts)) * CLOCK_RATE_KHZ + 500) / 1000;
            }
        }

        // Only non-negative values are masked to 32 bits; a timestamp pushed below zero by
        // reordering is passed on negative.
        if (timestamp > -1) {
            timestamp = timestamp & 0xFFFFFFFFL;
        }
        lastPts = pts;

        // The caller's currentTimeMillis is forwarded as is beside the computed timestamp, and the
        // ByteBuffer wraps frameBuffer without copying it.
        this.client.writeCaptureData(ByteBuffer.wrap(frameBuffer, 0, size), size, currentTimeMillis, timestamp);
        return true;
    }

    /**
     * Reader for the pipe given to setCameraInputFile: it polls every 10 ms until a 13-byte header
     * is available, decodes it, waits for the full payload and hands it to writeCameraData. Stream
     * and buffer are captured when the thread starts, so a later setCameraInputFile does not
     * redirect this thread; only an IOException or an invalid size ends the loop.
     */
    private Runnable cameraReader = new Runnable() {
        @Override
        public void run() {
            final ParcelFileDescriptor.AutoCloseInputStream cameraInputStream = SipClientRemoteStub.this.cameraInputStream;
            final byte[] frameBuffer = SipClientRemoteStub.this.frameBuffer;
            while (true) {
                // The local copy is never reassigned, so this test only matters when the field was
                // null at thread start.
                if (cameraInputStream == null) {
                    return;
                }
                try {
                    LogUtils.logDebug(TAG, "run: inputStream.available() " + cameraInputStream.available());
                    if (cameraInputStream.available() >= 13) {
                        // header: 4 bytes frame size, 8 bytes pts, 1 byte flag
                        int headerBytes = cameraInputStream.read(frameBuffer, 0, 13);
                        // A short header read sleeps 10 ms and starts over with the next header.
                        if (headerBytes != 13) {
                            LogUtils.logWarning(TAG, "run: bytes " + headerBytes + ", inputStream.available() = " + cameraInputStream.available());
                            Thread.sleep(10);
                            continue;
                        }

                        // Size and pts are big-endian: header bytes 00 00 10 00 give frameSize
                        // 4096, and bytes 4 to 11 form pts the same way, most significant first.
                        int frameSize = ((int) frameBuffer[3] & 0xFF) | (frameBuffer[2] << 8 & 0xFF00) | (frameBuffer[1] << 16 & 0xFF0000) | (frameBuffer[0] << 24 & 0xFF000000);
                        long pts = ((long) frameBuffer[11] & 0xFF) | ((long) frameBuffer[10] << 8 & 0xFF00L) | ((long) frameBuffer[9] << 16 & 0xFF0000L) | ((long) frameBuffer[8] << 24 & 0xFF000000L)
                                | ((long) frameBuffer[7] << 32 & 0xFF00000000L) | ((long) frameBuffer[6] << 40 & 0xFF0000000000L) | ((long) frameBuffer[5] << 48 & 0xFF000000000000L)
                                | ((long) frameBuffer[4] << 56 & 0xFF00000000000000L);
                        // Byte 12 equal to 1 gives true, any other value false; it is passed on as
                        // writeCameraData's isReferenceData.
                        boolean isLiveStream = frameBuffer[12] == 1 ? true : false;

                        // A negative size or one larger than the buffer ends the thread for good.
                        if (frameSize < 0 || frameSize > frameBuffer.length) {
                            LogUtils.logError(TAG, "run: invalid frame size " + frameSize + ", buffer size " + frameBuffer.length);
                            return;
                        }

                        // Waits in 10 ms steps until the whole payload is buffered; the payload
                        // then overwrites the header at the start of frameBuffer.
                        while (cameraInputStream.available() < frameSize) {
                            LogUtils.logDebug(TAG, "read " + frameSize + ", pts " + pts + ", inputStream.available() = " + cameraInputStream.available());
                            Thread.sleep(10);
                        }

                        int i = cameraInputStream.read(frameBuffer, 0, frameSize);
                        if (i != frameSize) {
                            LogUtils.logDebug(TAG, "read " + i + ",framesize " + frameSize);
                            Thread.sleep(10);
                            continue;
                        }
                        ByteBuffer buffer = ByteBuffer.wrap(frameBuffer, 0, frameSize);
                        // Capture time is the uptime at read, so writeCameraData's 500 ms lateness
                        // check measures from this moment.
                        long ptsus = SystemClock.uptimeMillis();
                        writeCameraData(buffer, frameSize, pts, ptsus, isLiveStream);
                    } else {
                        Thread.sleep(10);
                    }

                } catch (IOException e) {
                    CrashLogger.logException(e);
                    return;
                } catch (InterruptedException e) {
                    CrashLogger.logException(e);
                }
            }
        }
    };
    private ParcelFileDescriptor.AutoCloseInputStream cameraInputStream;

    /**
     * Ignores a descriptor equal to the current one; otherwise closes the previous stream,
     * allocates a new frame buffer and starts a new reader thread. frameBuffer is shared with
     * transferCall, which reads into the new array from then on.
     */
    @Override
    public void setCameraInputFile(ParcelFileDescriptor descriptor) {
        if (this.cameraInputFile != null && this.cameraInputFile.equals(descriptor)) {
            return;
        }
        LogUtils.logDebug(TAG, "setCameraInputFile: " + descriptor);
        if (cameraInputStream != null) {
            try {
                cameraInputStream.close();
            } catch (IOException e) {
                CrashLogger.logException(e);
            }
        }
        this.cameraInputFile = descriptor;
        frameBuffer = new byte[BUFFER_MAX_SIZE];
        cameraInputStream = new ParcelFileDescriptor.AutoCloseInputStream(cameraInputFile);
        new Thread(cameraReader).start();
    }

    /**
     * Warns when more than 500 ms passed since ts, then advances the shared timestamp from pts
     * exactly as transferCall does for non-key frames; isReferenceData is not read. The client is
     * read once into a local so the null check and the write use the same reference.
     */
    void writeCameraData(ByteBuffer buffer, int size, long pts, long ts, boolean isReferenceData) {
        if (SystemClock.uptimeMillis() - ts > 500) {
            LogUtils.logWarning(TAG, "writeCameraDataInternal: too late " + (SystemClock.uptimeMillis() - ts) + "ms");
        }
        if (lastPts == 0) {
            timestamp = 0;
        } else if (pts > lastPts) {
            timestamp += (((pts - lastPts)) * CLOCK_RATE_KHZ + 500) / 1000;
        } else {
            LogUtils.logWarning(TAG, "Timestamp reorder pts: " + pts + ", inputpts: " + lastPts);
            timestamp -= (((lastPts - pts)) * CLOCK_RATE_KHZ + 500) / 1000;
        }

        if (timestamp > -1) {
            timestamp = timestamp & 0xFFFFFFFFL;
        }
        lastPts = pts;
        SipClient sipClient = this.client;
        if (sipClient != null) {
            sipClient.writeCaptureData(buffer, size, ts, timestamp);
        }
    }

    /**
     * Does nothing without a client, which is why createClient calls it only after a successful
     * create.
     */
    void setClientEvents(ISipClientSipEvent sipevts, ISipClientCallEvent callevts) {
        if (this.client == null)
            return;
        this.client.setcallevents(callevts);
        this.client.setsipevents(sipevts);
    }

    void setCameraOps(ISipClientCamera opts) {
        if (this.client == null)
            return;
        this.client.setCameraOps(opts);
    }

    /**
     * Drops the reference without calling the client's destroy, unlike destroy().
     */
    void destroyClient() {
        LogUtils.logWarning(TAG, "destroyClient");
        this.client = null;
    }

    AudioRouter getAudioManager() {
        return this.audioManager;
    }

    // 实现IsipClientRemoteService接口
    @Override
    public void addVideoCallback(VoIPCallCallback remoteCall) {
        ((VOIPService) this.context).dispatchCallEvent(remoteCall);
        // The callback is passed to the owning VOIPService's dispatchCallEvent rather than stored
        // here.
        LogUtils.logDebug(TAG, "registerVoIPCallCallback done");
    }

    /**
     * Stores the callback for capture objects made later and pushes it to those that exist; screen
     * capture is only touched on API 21 and above.
     */
    @Override
    public void addMessageCallback(VoIPCaptureCallback remoteCapture) {
        this.callback = remoteCapture;
        if (this.camera != null) {
            this.camera.setRemoteCallback(this.callback);
        }
        if (Build.VERSION.SDK_INT >= 21 && this.screenCapture != null) {
            this.screenCapture.setRemoteCallback(this.callback);
        }
    }

    /**
     * Only changes the AudioRouter's keep-screen-on setting.
     */
    @Override
    public void setAutoAnswer(boolean hold) {
        audioManager.setKeepScreenOn(hold);
    }

    /**
     * Records the new size limit and applies it to the camera and screen capture that exist now;
     * ones created later get it from getCamera or getScreenCapture.
     */
    @Override
    public void setLocalPort(int width, int height) {
        LogUtils.logDebug(TAG, "setMaxCaptureSize " + width + ", " + height);
        this.maxCaptureWidth = width;
        this.maxCaptureHeight = height;
        if (this.camera != null) {
            this.camera.setResolution(this.maxCaptureWidth, this.maxCaptureHeight);
        }
        if (Build.VERSION.SDK_INT >= 21 && this.screenCapture != null) {
            this.screenCapture.setResolution(this.maxCaptureWidth, this.maxCaptureHeight);
        }
    }

    /**
     * Records the frame rate and applies it to the camera and screen capture that exist at the
     * time of the call.
     */
    @Override
    public void setJitterBuffer(int frameRate) {
        LogUtils.logDebug(TAG, "setMaxCaptureFrameRate " + frameRate);
        this.maxFrameRate = frameRate;
        if (this.camera != null) {
            this.camera.setFrameRate(this.maxFrameRate);
        }

        if (Build.VERSION.SDK_INT >= 21 && this.screenCapture != null) {
            this.screenCapture.setFrameRate(this.maxFrameRate);
        }

    }


    /**
     * Returns the client's state, or -2 without a client; the route listener acts only when this
     * is 4.
     */
    @Override
    public int getState()  {
        int ret = 0;
        LogUtils.logDebug(TAG, "invoke getState");
        ret = client != null ? client.getState() : -2;
        return ret;
    }

    /**
     * Returns the client's getlatency value, or -1 without a client.
     */
    @Override
    public int getCallState() {
        LogUtils.logDebug(TAG, "");
        int ret = -1;
        ret = client != null ? client.getlatency() : -1;
        return ret;
    }


    /**
     * Returns client.isplaying(), or -3 without a client.
     */
    @Override
    public int getCallCount() {
        LogUtils.logDebug(TAG, "invoke isplaying");
        int ret = 0;
        if (client != null) {
            ret = client.isplaying();
            LogUtils.logDebug(TAG, "invoke isplaying done:" + ret);
        } else {
            ret = -3;
            LogUtils.logDebug(TAG, "can not invoke isplaying(-3)");
        }
        return ret;
    }

    /**
     * Passes the string to the client's playFile; no-op without a client.
     */
    @Override
    public void sendDtmf(String num) {
        if (client != null) {
            client.playFile(num);
        }
    }

    //----------------------------------------------------------------------------
    //     注册
    @Override
    public void connect()  {
        LogUtils.logDebug(TAG, "invoke delay register");
        if (client != null) {
            // Registers with the label for the current network type from getNetworkTypeName.
            client.register(this.getNetworkTypeName());
        }
    }

    //    取消注册
    @Override
    public void disconnect()  {
        LogUtils.logDebug(TAG, "invoke unregister");
        if (client != null) {
            client.unregister();
        }
    }

    @Override
    public void setSpeakerOn(boolean state)  {
        LogUtils.logDebug(TAG, "invoke setStereo " + state);
        if (client != null) {
            client.setStereo(state);
        }
    }

    /**
     * Returns the memory file capacity, 1048576 bytes, once getCaptureDescriptor has created it,
     * and 0 before that or after unhold.
     */
    @Override
    public int getVolume() {
        int ret = 0;
        ret = inputMemoryFile != null ? DIRECT_MEMORY_BUFFER_MAX_SIZE : 0;
        return ret;
    }

    /**
     * Only toggles the AudioRouter speaker; the client's echo cancellation is set through
     * setSoundType and isLineActive.
     */
    @Override
    public void setEchoCancel(boolean state) throws RemoteException {
        this.audioManager.setSpeakerEnabled(state);
    }

    /**
     * Stops capture first while the client still exists, since sendCommand returns early without
     * one, then unregisters the headset receiver and destroys the client.
     */
    @Override
    public void destroy()  {
        LogUtils.logInfo(TAG, "invoke destroy");
        this.sendCommand(CAPTURE_SOURCE_VIDEO_NONE, null);
        if (audioManager != null) {
            audioManager.unregisterHeadsetReceiver();
        }
        if (client != null) {
            client.destroy();
            client = null;
        }
    }

    /**
     * Also the heartbeat timeout handler's action after the fourth miss.
     */
    @Override
    public void clear()  {
        LogUtils.logDebug(TAG, "invoke clear");
        // Unlike destroy(), this keeps the client; it only stops capture and clears the client.
        this.sendCommand(CAPTURE_SOURCE_VIDEO_NONE, null);

        if (client != null) {
            client.clear();
        }
    }

    /**
     * Hands the surface to client.setSurface and logs whether it was accepted; no-op without a
     * client.
     */
    @Override
    public void setPreviewSurface(Surface surface) {
        LogUtils.logInfo(TAG, "invoke remote setSurface " + surface);
        if (client != null) {
            boolean set = client.setSurface(surface);
            LogUtils.logDebug(TAG, "invoke setSurface done:" + set);
        }
    }

    /**
     * Sets the surface on the camera only; with no camera open it just logs a warning.
     */
    @Override
    public void setRenderSurface(Surface surface) {
        LogUtils.logInfo(TAG, "invoke setPreviewSurface " + surface);
        if (camera != null) {
            camera.setSurface(surface);
        } else {
            LogUtils.logWarning(TAG, "setPreviewSurface no effect! ");
        }
    }

    /**
     * Passes the buffer handle, surface and rectangle to client.setRender and logs the result.
     */
    @Override
    public void renderFrame(long buffer, Surface surface, Rect rect) {


        if (client != null) {
            boolean set = client.setRender(buffer, surface, rect);
            LogUtils.logDebug(TAG, "invoke setSurface done:" + set);
        }
    }


    @Override
    public void setVideoSize(int width, int height) {

    }

    /**
     * Sends aecType to the client and returns true when a client exists; setSoundType routes its
     * choice through here, including -1 for wired and Bluetooth.
     */
    @Override
    public boolean isLineActive(int aecType) {
        LogUtils.logDebug(TAG, "invoke aec " + aecType);
        boolean ret = false;
        if (client != null) {
            client.aec(aecType);
            ret = true;
        }
        return ret;
    }

    /**
     * Calls client.startmedia and logs the result; nothing is returned to the caller.
     */
    @Override
    public void reconnect()  {
        LogUtils.logDebug(TAG, "invoke startmedia");
        boolean ret = false;
        if (client != null) {
            ret = client.startmedia();
            LogUtils.logDebug(TAG, "invoke startmedia done:" + ret);
        }
    }

    /**
     * Forwards the value to client.callAnswer.
     */
    @Override
    public void setTransport(int transport) {
        LogUtils.logDebug(TAG, "invoke callAnswer " + transport);
        if (client != null) {
            client.callAnswer(transport);
        }
    }

    /**
     * Reports the AudioRouter speaker mode, not the muted field.
     */
    @Override
    public boolean isMuted() {
        return audioManager.isSpeakerMode();
    }

    /**
     * Returns -2 without a client, otherwise the value from client.invite.
     */
    @Override
    public int makeCall(String uri, boolean audioOnly) {
        LogUtils.logInfo(TAG, "invoke invite " + uri);
        if (client == null) {
            LogUtils.logWarning(TAG, "VoIP Client not yet initialize");
            return -2;
        }
        return client.invite(uri, audioOnly);
    }

    /**
     * Forwards the value to client.setSamplerate.
     */
    @Override
    public void answerCall(int callId) {
        LogUtils.logDebug(TAG, "invoke setsamplerate " + callId);
        if (client != null) {
            client.setSamplerate(callId);
        }
    }

    /**
     * Returns the client's registration state, or false without a client.
     */
    @Override
    public boolean isCalling() {
        LogUtils.logDebug(TAG, "invoke isRegistered");
        return client != null ? client.isRegistered() : false;
    }

    /**
     * Calls client.resetmedia with the flag and logs the result.
     */
    @Override
    public void setHoldTone(boolean hold) {
        LogUtils.logDebug(TAG, "invoke resetmedia");
        boolean set = false;
        if (client != null) {
            set = client.resetmedia(hold);
            LogUtils.logDebug(TAG, "invoke resetmedia done:" + set);
        }
    }

    /**
     * Calls client.stopmedia and logs the result.
     */
    @Override
    public void stopRecording() {
        LogUtils.logDebug(TAG, "invoke stopmedia");
        boolean ret = false;
        if (client != null) {
            ret = client.stopmedia();
            LogUtils.logDebug(TAG, "invoke startmedia done:" + ret);
        }
    }

    /**
     * Calls client.recover.
     */
    @Override
    public void startRecording() {
        LogUtils.logDebug(TAG, "invoke recover");
        if (client != null) {
            client.recover();
            LogUtils.logDebug(TAG, "invoke recover done");
        }
    }

    // 挂断联系人
    @Override
    public void setCodec(int callId)  {
        LogUtils.logInfo(TAG, "invoke callHangup " + callId);
        if (client != null) {
            // Hangs up the given call with the fixed code 603 and reason "Hangup".
            client.callHangup(callId, 603, "Hangup");
        }
    }

    /**
     * Reports whether the AudioRouter sees a wired headset.
     */
    @Override
    public boolean isSpeakerOn() {
        return this.audioManager.hasWiredHeadset();
    }

    /**
     * Returns the cached mute flag set by setMicMuted.
     */
    @Override
    public boolean isHeld() {
        return muted;
    }


    /**
     * Reads speakerphone state from the AudioRouter.
     */
    @Override
    public boolean isSpeakerphoneOn() {
        return this.audioManager.isSpeakerphoneOn();
    }

    /**
     * Returns client.currentcall(), or -2 without a client.
     */
    @Override
    public int getNetworkType() {
        LogUtils.logDebug(TAG, "invoke currentcall");
        int ret = 0;
        ret = client != null ? client.currentcall() : -2;
        return ret;
    }



    /**
     * Returns the active capture source from sendCommand: 0 none, 1 or 2 camera, 3 screen.
     */
    @Override
    public int getRegisterState() {
        return captureSource;
    }

    /**
     * Returns client.getRemoteVideoTracks(), or an empty array without a client.
     */
    @Override
    public long[] getStatistics() {
        return client != null ? client.getRemoteVideoTracks() : new long[]{};
    }



    /**
     * Removes the call through client.callRemove; no-op without a client.
     */
    public void removeCall(int callId) {
        LogUtils.logInfo(TAG, "invoke callRemove " + callId);
        if (client != null) {
            client.callRemove(callId);
        }

    }

    /**
     * Forwards the index to client.callSwitch.
     */
    @Override
    public void setRingtone(int callId)  {
        LogUtils.logDebug(TAG, "invoke callswitch index:" + callId);
        if (client != null) {
            client.callSwitch(callId);
        }

    }

    /**
     * Returns the client's state for the given line, or -2 without a client.
     */
    @Override
    public int getLineStatus(int callLineId)  {
        LogUtils.logDebug(TAG, "invoke getCallState");
        int ret = -2;
        ret = client != null ? client.getCallState(callLineId) : -2;
        return ret;
    }

    /**
     * Passes the value to the camera's cameraSetBitrate; without a camera only a warning is
     * logged.
     */
    @Override
    public void setMicGain(int gain)  {
        if (this.camera != null) {
            this.camera.cameraSetBitrate(gain);
        } else {
            LogUtils.logWarning(TAG, "setPreviewSurface no effect! ");
        }
    }

    @Override
    public void setMicMuted(boolean micMuted)  {
        // The flag is cached before the client check so a client created later starts with the
        // same mute state.
        this.muted = micMuted;
        LogUtils.logDebug(TAG, "invoke mute " + micMuted);
        if (client != null) {
            client.mute(micMuted);
        }
    }

    /**
     * Calls client.playerClose.
     */
    @Override
    public void hangUpAll()  {
        if (client != null) {
             client.playerClose();
        }
    }

    @Override
    public void setMessageCallback(VoIPVideoCallback callback) {

    }

    // hold
    public void pauseAudio() {
        // Calls client.pauseAudio; no-op without a client.
        LogUtils.logDebug(TAG, "invoke pauseAudio");
        if (client != null) {
            client.pauseAudio();
        }


    }

    @Override
    public void setAudioRoute(int audioRoute)  {
        LogUtils.logDebug(TAG, "invoke callRing " + audioRoute);
        if (client != null) {
            client.callRing(audioRoute);
        }
    }

    /**
     * Releases the shared memory file and frame buffer; afterwards transferCall returns false
     * until getCaptureDescriptor creates a new file. A running camera reader keeps its own buffer
     * reference.
     */
    @Override
    public void unhold()  {
        // 释放输入内存文件及帧缓冲
        if (frameBuffer != null) {
           frameBuffer = null;
        }

        if (inputMemoryFile != null) {
            inputMemoryFile.close();
            inputFileDescriptor = null;
            inputMemoryFile = null;
        }

    }

    /**
     * Calls client.restartAudio.
     */
    @Override
    public void hold()  {

         if (client != null) {
             client.restartAudio();
         }

    }

    /**
     * Calls client.resumeAudio; no-op without a client.
     */
    public void resumeAudio() {
        LogUtils.logDebug(TAG, "invoke resumeAudio");
        if (client != null) {
            client.resumeAudio();
        }
    }

    /**
     * Forwards both values to client.callRenegotiate.
     */
    @Override
    public void setBitrate(int callId, int callState)  {
        LogUtils.logDebug(TAG, "invoke callRenegotiate " + callId);
        if (client != null) {
            client.callRenegotiate(callId, callState);
        }
    }

    /**
     * Forwards the call, state and message to client.callReject.
     */
    @Override
    public void sendMessage(int callId, int callState, String message)  {
        LogUtils.logDebug(TAG, "invoke callReject " + callId + " " + message);
        if (client != null) {
            client.callReject(callId, callState, message);
        }
    }

    /**
     * true starts the heartbeat if it is not running, zeroes the miss count and refreshes it;
     * false stops it without resetting the count.
     */
    @Override
    public void setVideoEnabled(boolean enable) {
        if (enable) {
            if (!this.heartbeat.isRunning()) {
                this.heartbeat.start();
            }
            this.heartbeatMissCount = 0;
            this.heartbeat.refreshHeartbeat();
        } else {
            this.heartbeat.stop();
        }
    }

    /**
     * Also the cmd value that sendCommand treats as stopping all capture.
     */
    private static final int CAPTURE_SOURCE_VIDEO_NONE = 0;

    /**
     * Frame buffer size, 524288 bytes; the memory file is twice that, 1048576 bytes, but
     * transferCall limits offset plus size to this value.
     */
    public static final int BUFFER_MAX_SIZE = 512 * 1024;
    public static final int DIRECT_MEMORY_BUFFER_MAX_SIZE = BUFFER_MAX_SIZE * 2;

    /**
     * CLOCK_RATE_KHZ is 90000 / 1000 = 90 ticks per millisecond, used by both timestamp routes.
     */
    public static final int CLOCK_RATE_90K = 90000;
    public static final int CLOCK_RATE_MS = 1000;
    public static final int CLOCK_RATE_KHZ = CLOCK_RATE_90K / CLOCK_RATE_MS;

}
