/*
 * Renders frames from a camera-style producer onto an Android Surface using a dedicated OpenGL
 * thread. The constructor starts a HandlerThread whose RenderHandler feeds messages to
 * processMessage. MSG_RENDER_START builds the EGL context, a window or 1x1 offscreen surface, and
 * an OES texture wrapped in a SurfaceTexture that reports frames back to onFrameAvailable. Public
 * setters only post messages. The render thread updates the shared RenderConfig and sets
 * pendingUpdate, and drawFrame then rebuilds geometry in adjustSize before handing the texture to
 * the GlFilter and swapping buffers. stop() queues MSG_RENDER_QUIT, which releases every GL object
 * and quits the looper, and start8() can later build a fresh thread.
 */
package com.fenlanix.voip.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.fenlanix.voip.multipass.BeautyRenderer;
import com.fenlanix.voip.multipass.filter.GlFilter;
import com.fenlanix.voip.opengles.EglCore;
import com.fenlanix.voip.opengles.EglCore2;
import com.fenlanix.voip.opengles.FrameSink;
import com.fenlanix.voip.opengles.GlGeometry;
import com.fenlanix.voip.opengles.Rotation;
import com.fenlanix.voip.opengles.TextureFactory;
import com.fenlanix.voip.util.CrashLogger;

import app.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SurfaceRender implements SurfaceTexture.OnFrameAvailableListener{

    private final String tag = SurfaceRender.class.getSimpleName();
    private EglCore eglEnv;
    /**
     * A 1x1 offscreen surface kept current while no window Surface is attached, so GL calls still
     * have a current surface. It is destroyed as soon as a window surface is created.
     */
    private EGLSurface placeholderSurface;

    private EglCore2 eglCore;
    private int textureId;
    /**
     * Filled from SurfaceTexture.getTransformMatrix on every drawn frame and passed to a
     * BeautyRenderer.
     */
    private float [] textureMatrix = new float[16];
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private long lastTimestamp = 0;


    private Surface surface;
    /**
     * Set to true on the render thread only after MSG_RENDER_START has finished, and set to false
     * on the caller's thread in stop(). Until it is true, updateSurface ignores its argument.
     */
    private boolean started;

    private SurfaceTexture surfaceTexture;

    private HandlerThread renderThread;
    /**
     * The render thread that stop() told to quit. start8() joins it before starting a replacement.
     */
    private HandlerThread stoppingThread;
    private Handler renderHandler;
    private GlFilter renderer;

    private RenderConfig config;

    private SurfaceTexture.OnFrameAvailableListener frameListener;

    /**
     * Marks that geometry or viewport must be recomputed. Config messages and skipped surface
     * updates set it, and drawFrame clears it after the next drawn frame.
     */
    private boolean pendingUpdate;


    /**
     * Render-thread-only snapshot of every value adjustSize depends on. Equality and hashing cover
     * all eight fields.
     */
    private class RenderConfig{
        int orientation;
        boolean flipHorizontal;
        boolean flipVertical;
        int inputWidth;
        int inputHeight;
        int outputWidth;
        int outputHeight;
        ScaleType scaleType = ScaleType.CENTER_CROP;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RenderConfig config = (RenderConfig) o;
            if (orientation != config.orientation) return false;
            if (flipHorizontal != config.flipHorizontal) return false;
            if (flipVertical != config.flipVertical) return false;
            if (inputWidth != config.inputWidth) return false;
            if (inputHeight != config.inputHeight) return false;
            if (outputWidth != config.outputWidth) return false;
            if (outputHeight != config.outputHeight) return false;
            return scaleType == config.scaleType;
        }

        @Override
        public int hashCode() {
            int result = orientation;
            result = 31 * result + (flipHorizontal ? 1 : 0);
            result = 31 * result + (flipVertical ? 1 : 0);
            result = 31 * result + inputWidth;
            result = 31 * result + inputHeight;
            result = 31 * result + outputWidth;
            result = 31 * result + outputHeight;
            result = 31 * result + scaleType.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "RenderConfig{" +
                    "orientation=" + orientation +
                    ", flipHorizontal=" + flipHorizontal +
                    ", flipVertical=" + flipVertical +
                    ", inputWidth=" + inputWidth +
                    ", inputHeight=" + inputHeight +
                    ", outputWidth=" + outputWidth +
                    ", outputHeight=" + outputHeight +
                    ", scaleType=" + scaleType +
                    '}';
        }
    }


    public SurfaceRender(Context context){
        this(context, null);
    }

    /**
     * The GL thread is started here, but setup runs asynchronously, so isStarted() stays false
     * until the START message has been processed.
     */
    public SurfaceRender(Context context, Surface surface){
        this.surface = surface;
        started = false;
        textureId  = -1;

        LogUtils.logInfo(tag, "SurfaceRender: new " + surface);

        vertexBuffer = ByteBuffer.allocateDirect(GlGeometry.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(GlGeometry.CUBE).position(0);
        textureBuffer = ByteBuffer.allocateDirect(GlGeometry.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(GlGeometry.TEXTURE_COORDS).position(0);
        config = new RenderConfig();
        startRenderThread();
    }

    /**
     * CENTER_INSIDE shrinks the quad so the whole image shows. CENTER_CROP trims texture
     * coordinates so the image fills the output. FIT_XY keeps the default geometry and stretches.
     */
    public enum ScaleType{
        CENTER_INSIDE, //长边撑满 短边等比
        CENTER_CROP, //短边撑满 长边不足剪切
        FIT_XY; //长宽都撑满 不等比补充
        
        /**
         * Used to decode the scale type sent as a Message int argument. Any out-of-range value
         * throws IndexOutOfBoundsException on the render thread.
         */
        public static ScaleType fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= ScaleType.values().length) {
                throw new IndexOutOfBoundsException("Invalid ordinal");
            }
            return ScaleType.values()[ordinal];
        }
    }

    public void setScaleType(SurfaceRender.ScaleType scaleType){
        // The enum travels as its ordinal in arg1 and is decoded with fromOrdinal in
        // processMessage.
        this.renderHandler.sendMessage(this.renderHandler.obtainMessage(MSG_RENDER_SCALE_TYPE_CHANGE, scaleType.ordinal(), 0));
    }


    /**
     * Hands a new output Surface to the render thread. Calls before the thread has started are
     * dropped, not queued.
     */
    public void updateSurface( Surface surface){
        if(!started){
            return;
        }

        // Two Surface objects are treated as the same target when they are the same instance or
        // when their toString text inside parentheses matches. In that case only a geometry
        // refresh is requested and no EGL surface is rebuilt.
        if(this.surface != null && surface != null){
            String sid1 = parseSurfaceId(this.surface);
            String sid2 = parseSurfaceId(surface);
            if(this.surface == surface || sid1.equals(sid2)){
                this.renderHandler.sendMessage(this.renderHandler.obtainMessage(MSG_RENDER_UPDATE_SURFACE_SKIP));
                return;
            }
        }

        this.surface = surface;
        // Dropping queued surface changes keeps only the newest one. applySurface also ignores any
        // message whose Surface no longer matches the field.
        this.renderHandler.removeMessages(MSG_RENDER_UPDATE_SURFACE);
        this.renderHandler.sendMessage(this.renderHandler.obtainMessage(MSG_RENDER_UPDATE_SURFACE, surface));
    }

    public void start8(){

        if(started){
            Log.w(tag, "already started");
            return;
        }
        // A thread still handling the quit from stop() is waited for, so a new one can be created.
        if(stoppingThread != null && stoppingThread != Thread.currentThread()){
            try {
                stoppingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            stoppingThread = null;
        }
        // startRenderThread returns early if the previous thread is still alive, so the join above
        // lets a fresh thread and EGL context be created.
        startRenderThread();
    }

    /**
     * Only flags the shutdown and queues MSG_RENDER_QUIT. GL teardown happens later on the render
     * thread.
     */
    public void stop(){

        if(!started){
            return;
        }
        started = false;
        // Clears every pending config change and posted frame draw, so QUIT is the next message
        // handled and no draw runs after teardown has been queued.
        this.renderHandler.removeCallbacksAndMessages(null);
        this.renderHandler.sendMessage(this.renderHandler.obtainMessage(MSG_RENDER_QUIT));
        // Recorded so a later start8() can wait for this thread's looper to finish.
        stoppingThread = renderThread;

        // Clearing the surface means the next updateSurface after a restart cannot be skipped as a
        // duplicate.
        this.surface = null;
    }

    public SurfaceTexture getSurfaceTexture(){
        return surfaceTexture;
    }

    public int getTextureId(){
        return textureId;
    }

    /**
     * Receives each new frame from the SurfaceTexture. The draw and the optional frameListener
     * callback are always run on the render thread, posting there when the callback arrives on
     * another thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // With no live render thread the frame is still latched with updateTexImage and discarded,
        // so the producer's buffer is consumed.
        if (renderThread == null || !renderThread.isAlive()) {
            st.updateTexImage();
            return;
        }

        // A zero timestamp marks a frame that is not drawn. It is latched and dropped.
        if (st.getTimestamp() == 0) {
            st.updateTexImage();
            return;
        }

        if(renderThread.getThreadId() != Thread.currentThread().getId()) {
            renderHandler.post(new Runnable() {
                @Override
                public void run() {
                    drawFrame(textureId);
                    if (frameListener != null)
                        frameListener.onFrameAvailable(surfaceTexture); // callback.
                }
            });
        }else {
            drawFrame(textureId);

            // run callback in same thread.
            if (frameListener != null)
                frameListener.onFrameAvailable(surfaceTexture); // callback.
        }
    }

    public boolean isStarted(){
        return started;
    }

    /**
     * Runs inline when no handler exists yet or when already on the render thread. Otherwise it is
     * queued behind pending messages.
     */
    public void runOnRenderThread(Runnable runnable){
        if(renderHandler != null && renderHandler.getLooper().getThread() != Thread.currentThread()){
            renderHandler.post(runnable);
        }else {
            // just run it if not setup yet. Or in right thread.
            runnable.run();
        }
    }


    public void setRotation(int rotation) {
        renderHandler.sendMessage(renderHandler.obtainMessage(MSG_RENDER_ROTATION_CHANGE, rotation, 0));
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        renderHandler.sendMessage(renderHandler.obtainMessage(MSG_RENDER_FLIP_H_CHANGE, flipHorizontal? 1 : 0, 0));
    }

    public void setFlipVertical(boolean flipVertical) {
        renderHandler.sendMessage(renderHandler.obtainMessage(MSG_RENDER_FLIP_V_CHANGE, flipVertical? 1 : 0, 0));
    }

    /**
     * Set directly from the caller's thread, not through the handler. A null argument is ignored,
     * so a renderer cannot be cleared this way.
     */
    public void setRenderer(GlFilter renderer) {
        if(renderer == null) return;
        this.renderer = renderer;
    }

    /**
     * Width travels in arg1 and height in arg2.
     */
    public void setInputSize(int width, int height) {
        renderHandler.sendMessage(renderHandler.obtainMessage(MSG_RENDER_CAMERA_INPUT_SIZE, width, height));
    }


    /**
     * START and QUIT use values apart from the config-change codes 1 to 8.
     */
    private static final int MSG_RENDER_START = 0x20;
    private static final int MSG_RENDER_CAMERA_INPUT_SIZE = 1;
    private static final int MSG_RENDER_SIZE = 2;
    private static final int MSG_RENDER_ROTATION_CHANGE = 3;
    private static final int MSG_RENDER_FLIP_H_CHANGE = 4;
    private static final int MSG_RENDER_FLIP_V_CHANGE = 5;
    private static final int MSG_RENDER_SCALE_TYPE_CHANGE = 6;
    private static final int MSG_RENDER_UPDATE_SURFACE =  7;
    private static final int MSG_RENDER_UPDATE_SURFACE_SKIP =  8;
    private static final int MSG_RENDER_QUIT =  0x21;

    /**
     * Creates the thread and its handler, then queues START, which runs before any message a
     * caller posts afterwards.
     */
    private void startRenderThread(){

        if(renderThread != null && renderThread.isAlive()) {
            Log.w(tag, "GLThread already started");
            return;
        }

        renderThread = new HandlerThread("glthreadxx");
        renderThread.start();

        renderHandler = new RenderHandler(this);
        renderHandler.sendMessage(renderHandler.obtainMessage(MSG_RENDER_START));
    }

    /**
     * Routes each message to the SurfaceRender held by a WeakReference. If that reference has been
     * cleared, it releases GL state and quits its looper instead.
     */
    private class RenderHandler extends Handler {

        WeakReference<SurfaceRender> renderRef;

        public RenderHandler(SurfaceRender render) {
            super(renderThread.getLooper());
            this.renderRef = new WeakReference<>(render);
        }

        @Override
        public void handleMessage(Message msg) {
            SurfaceRender render = renderRef.get();
            if(render != null) render.processMessage(msg);
            else {
                release();
                getLooper().quit();
            }
        }
    }


    /**
     * Runs on the render thread. The old window surface is released before a new one is made, so
     * at most one EglCore2 exists at a time.
     */
    private void applySurface(Surface use){
        if(surface != use) return;

        LogUtils.logDebug(tag, "render: setSurface " + surface);
        if(eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        if (surface != null) {
            // Create a window surface.
            if (placeholderSurface != null) {
                eglEnv.destroySurface(placeholderSurface);
                placeholderSurface = null;
            }
            eglCore = new EglCore2(eglEnv, surface, false);
            eglCore.makeCurrent();
            updateViewport();
            pendingUpdate = false;
        } else {
            // Create an offscreen "placeholder" surface so that we have an active surface.
            if (placeholderSurface == null) {
                // Only one placeholder is created. When one already exists it is kept as is.
                placeholderSurface = eglEnv.createOffscreenSurface(1, 1);
                eglEnv.makeCurrent(placeholderSurface);
            }
        }
    }


    /**
     * Runs only on the render thread. Returns false for an unrecognised message code.
     */
    private boolean processMessage(Message msg){

        if(msg.what == MSG_RENDER_START){

            eglEnv = new EglCore(null, 1);

            if(surface != null){
                LogUtils.logInfo(tag, "render: start " + surface);
                eglCore = new EglCore2(eglEnv, surface, false);
                eglCore.makeCurrent();
                updateViewport();
                pendingUpdate = false;
            }else {
                // Create an offscreen "placeholder" surface so that we have an active surface.
                placeholderSurface = eglEnv.createOffscreenSurface(1, 1);
                eglEnv.makeCurrent(placeholderSurface);
            }

            // Created after a surface is current, because generating the OES texture needs a
            // current GL context.
            createTexture();

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            started = true;
            LogUtils.logInfo(tag, "started");
            return true;
        }else if(msg.what == MSG_RENDER_CAMERA_INPUT_SIZE){

            // Repeats of the current size are ignored, so neither the renderer nor the buffer size
            // is touched again.
            if(msg.arg1 == config.inputWidth && msg.arg2 == config.inputHeight) return true;

            config.inputWidth = msg.arg1;
            config.inputHeight = msg.arg2;

            if(renderer != null){
                renderer.onOutputSizeChanged(config.inputWidth, config.inputHeight);
            }

            // Resizes the SurfaceTexture's buffers to the new input size. Before this message
            // arrives, createTexture used the config's initial zero size.
            if(surfaceTexture != null){
                surfaceTexture.setDefaultBufferSize(config.inputWidth, config.inputHeight);
            }

            pendingUpdate = true;
            return true;

        }else if(msg.what == MSG_RENDER_SIZE){

            if(msg.arg1 == config.outputWidth && msg.arg2 == config.outputHeight) return true;

            config.outputWidth = msg.arg1;
            config.outputHeight = msg.arg2;

            pendingUpdate = true;
            return true;

        }else if(msg.what == MSG_RENDER_ROTATION_CHANGE){

            if (msg.arg1 == config.orientation) {
                return true;
            }
            config.orientation = msg.arg1;
            pendingUpdate = true;
            return true;

        }else if(msg.what == MSG_RENDER_SCALE_TYPE_CHANGE){

            // Scale type is compared by ordinal, since that is the form carried in arg1.
            if (msg.arg1 == config.scaleType.ordinal()) {
                return true;
            }
            config.scaleType = SurfaceRender.ScaleType.fromOrdinal(msg.arg1);
            pendingUpdate = true;
            return true;

        }else if(msg.what == MSG_RENDER_FLIP_H_CHANGE){

            boolean v = msg.arg1 != 0;
            if (v == config.flipHorizontal) return true;

            config.flipHorizontal = msg.arg1 != 0;
            pendingUpdate = true;
            return true;

        }else if(msg.what == MSG_RENDER_FLIP_V_CHANGE){

            boolean v = msg.arg1 != 0;
            if (v == config.flipVertical) return true;

            config.flipVertical = msg.arg1 != 0;
            pendingUpdate = true;
            return true;

        }else if(msg.what == MSG_RENDER_UPDATE_SURFACE){

            applySurface((Surface)msg.obj);
            return true;

        }else if(msg.what == MSG_RENDER_UPDATE_SURFACE_SKIP){

            // A matching surface keeps its EGL surface, but geometry and viewport are still
            // recomputed on the next drawn frame.
            pendingUpdate = true;
            return true;

        }else if(msg.what == MSG_RENDER_QUIT){

            // Messages still queued after the looper quits are not handled.
            release();
            Looper looper = renderThread.getLooper();
            if(looper != null){
                looper.quit();
            }
            return true;
        }
        return false;
    }

    /**
     * The texture is deleted first while the context is still current. Surfaces and the renderer
     * follow, and the EGL environment is released last.
     */
    private void release(){

        deleteTexture();

        if (placeholderSurface != null) {
            eglEnv.destroySurface(placeholderSurface);
            placeholderSurface = null;
        }

        if(eglCore != null){
            LogUtils.logDebug(tag, "release: mInputWindowSurface");
            eglCore.release();
            eglCore = null;
        }
        if(renderer != null){
            renderer.destroy();
            renderer = null;
        }
        if(eglEnv != null){
            eglEnv.release();
            eglEnv = null;
        }

        lastTimestamp = 0;
    }

    /**
     * TextureFactory returns -1 on failure, in which case no SurfaceTexture is created and
     * surfaceTexture stays null.
     */
    private void createTexture(){
        textureId = TextureFactory.createOesTexture();
        if(textureId != -1){
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setDefaultBufferSize(config.inputWidth, config.inputHeight);
            surfaceTexture.setOnFrameAvailableListener(this);
            LogUtils.logInfo(tag, "createTexture : " + surfaceTexture);
        }
    }

    private void deleteTexture(){
        if(textureId != -1){
            LogUtils.logInfo(tag, "deleteTextures");
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }

        // Any exception during SurfaceTexture teardown is logged through CrashLogger and
        // swallowed, so release() still frees the EGL objects after it.
        try {
            if(surfaceTexture != null){
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.detachFromGLContext();
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }catch (Exception e){
            CrashLogger.logException(e);
        }
    }

    
    /**
     * Latches the newest frame, rebuilds geometry if a change is pending, draws through the
     * renderer, and presents the frame stamped with the SurfaceTexture timestamp.
     */
    private void drawFrame(int textureId) {

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        surfaceTexture.updateTexImage();
        long timestamp = surfaceTexture.getTimestamp();
        // A zero timestamp returns before swapping, so nothing is presented and pendingUpdate
        // stays set for the next frame.
        if (timestamp == 0) {
            LogUtils.logDebug(tag, " got SurfaceTexture with timestamp of zero");
            return;
        }
        surfaceTexture.getTransformMatrix(textureMatrix);

        // Geometry must be rebuilt before onDraw reads vertexBuffer and textureBuffer for this
        // frame.
        if (pendingUpdate) {
            adjustSize();
        }

        lastTimestamp = timestamp;

        if (renderer != null) {
            if (renderer instanceof BeautyRenderer) {
                ((BeautyRenderer) renderer).setTexMatrix(textureMatrix);
            }
            renderer.onDraw(textureId, vertexBuffer, textureBuffer);
        }
        // With no window surface, eglCore is null and the frame is drawn to the placeholder but
        // never presented.
        FrameSink sink = eglCore;
        if (sink != null) {
            sink.setPresentationTime(timestamp);
            sink.swapBuffers();
        }

        // The viewport is checked after the swap. If the window size changed, updateViewport also
        // reruns adjustSize, so the new geometry applies from the next frame.
        if (pendingUpdate) {
            if (eglCore != null) {
                updateViewport();
            }
            pendingUpdate = false;
        }
    }

    /**
     * Uses the EGL window surface's real size as the output size. Nothing changes when it already
     * matches the config.
     */
    private void updateViewport() {
        final int viewportWidth = eglCore.getWidth();
        final int viewportHeight = eglCore.getHeight();


        if (viewportWidth != config.outputWidth || viewportHeight != config.outputHeight) {

            config.outputWidth = viewportWidth;
            config.outputHeight = viewportHeight;

            LogUtils.logDebug(tag,"shouldUpdateSurfaceSize: " + viewportWidth + "," + viewportHeight);

            if(renderer != null){
                // The renderer is given the input size as its output size and the window size as
                // its display size.
                renderer.onOutputSizeChanged(config.inputWidth, config.inputHeight);
                renderer.setDisplaySize(config.outputWidth, config.outputHeight);
            }

            GLES20.glViewport(0, 0, config.outputWidth, config.outputHeight);

            adjustSize();
        }
    }




    /**
     * Rebuilds the vertex and texture coordinate buffers from rotation, flips and scale type. With
     * FIT_XY or any non-positive size, the rotated and flipped default coordinates are written
     * unscaled.
     */
    private void adjustSize() {

        LogUtils.logDebug(tag, "adjustSize: " +config);

        Rotation rotation = Rotation.fromInt(config.orientation);
        float[] textureCords = GlGeometry.getRotatedTextureCoords(rotation, config.flipHorizontal, config.flipVertical);
        float[] cube = GlGeometry.CUBE;

        if (config.scaleType != ScaleType.FIT_XY && config.inputWidth > 0 && config.inputHeight > 0 && config.outputWidth > 0 && config.outputHeight > 0) {

            float ratio_width, ratio_height;
            // ratio = content_size / container_size

            int new_width;
            int new_height;

            // ratioMax scales the input until it covers the output on both axes, and ratio_width
            // and ratio_height give how far the scaled image overshoots each output axis, 1.0
            // meaning an exact fit.
            if (!isRotated90(config.orientation)) { // for {0, 180} or {360} degrees


                // Example with input 640x480 and output 1080x1080: ratioMax = max(1.6875, 2.25) =
                // 2.25, the scaled size is 1440x1080, ratio_width = 1.333 and ratio_height = 1.0.
                float ratioMax = Math.max(
                        (float)config.outputWidth / (float)config.inputWidth,
                        (float)config.outputHeight / (float)config.inputHeight);

                //Image stretches to the display size.
                new_width = Math.round(config.inputWidth * ratioMax);
                new_height = Math.round(config.inputHeight * ratioMax);

                ratio_width = new_width / (float)config.outputWidth;
                ratio_height = new_height / (float)config.outputHeight;


                LogUtils.logDebug(tag, "\tadjustSize: ratioMax1 " + ratioMax
                        + ", new " + new_width+ "," + new_height
                        + ", ratio_width " + ratio_width + "," + ratio_height);

            }else { // for {90, 270} degrees

                // At 90 or 270 degrees the input's width and height are swapped against the
                // output. For input 640x480 and output 1080x1920, ratioMax = max(2.25, 3.0) = 3.0,
                // the scaled size is 1440x1920, ratio_height = 1.333 and ratio_width = 1.0.
                float ratioMax = Math.max(
                        (float)config.outputWidth / (float)config.inputHeight,
                        (float)config.outputHeight / (float)config.inputWidth);

                //Image stretches to the display size.
                new_width = Math.round(config.inputHeight * ratioMax);
                new_height = Math.round(config.inputWidth * ratioMax);

                ratio_height = new_width / (float)config.outputWidth;
                ratio_width = new_height / (float)config.outputHeight;

                LogUtils.logDebug(tag, "\tadjustSize: ratioMax2 " + ratioMax
                        + ", new " + new_width+ "," + new_height
                        + ", ratio_width " + ratio_width + "," + ratio_height);
            }


            // Divides the quad vertices by the ratios, which shrinks the quad across the
            // overflowing axis so the whole image fits.
            if (config.scaleType == ScaleType.CENTER_INSIDE) { //长边撑满 短边等比
                // center inside image within its bounds.
                float sx = isRotated90(config.orientation) ? ratio_width : ratio_height;
                float sy = isRotated90(config.orientation) ? ratio_height : ratio_width;
                // Even entries of CUBE are divided by sx and odd entries by sy. In the unrotated
                // 640x480 into 1080x1080 case, sx = 1.0 and sy is about 1.333.
                cube = new float[]{
                        GlGeometry.CUBE[0] / sx, GlGeometry.CUBE[1] / sy,
                        GlGeometry.CUBE[2] / sx, GlGeometry.CUBE[3] / sy,
                        GlGeometry.CUBE[4] / sx, GlGeometry.CUBE[5] / sy,
                        GlGeometry.CUBE[6] / sx, GlGeometry.CUBE[7] / sy,
                };
            }


            // Example for the unrotated 640x480 into 1080x1080 case: wm = (1 - 0.75) / 2 = 0.125
            // and hm = 0, so coordinates become 0.125 and 0.875 horizontally, sampling the middle
            // 75% of the width.
            if(config.scaleType == ScaleType.CENTER_CROP){ //短边撑满 长边不足剪切
                // crop the overflowing part by moving the texture coordinates inwards
                float wm = (1.0f - 1.0f / ratio_width) / 2.0f;
                float hm = (1.0f - 1.0f / ratio_height) / 2.0f;

                textureCords = new float[]{
                        flipCoord(textureCords[0], wm), flipCoord(textureCords[1], hm),
                        flipCoord(textureCords[2], wm), flipCoord(textureCords[3], hm),
                        flipCoord(textureCords[4], wm), flipCoord(textureCords[5], hm),
                        flipCoord(textureCords[6], wm), flipCoord(textureCords[7], hm),
                };

                LogUtils.logDebug(tag,"\tadjustSize: textureCords " + Arrays.toString(textureCords));
            }
        }
        
        vertexBuffer.clear();
        vertexBuffer.put(cube).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    private boolean isRotated90(int orientation) {
        return orientation == 90 || orientation == 270;
    }

    /**
     * Any non-zero coordinate is taken as the far edge and moved to 1 - pos, and a zero coordinate
     * is moved to pos.
     */
    private float flipCoord(float textureCord, float pos) {
        if (textureCord != 0.0f) return 1.0f - pos;
        return pos;
    }


    /**
     * Returns the first text inside parentheses in the Surface's toString, or an empty string when
     * there is none. updateSurface compares these strings.
     */
    private String parseSurfaceId(Surface un){
        // Surface object id

        // 使用正则表达式匹配括号内的文本
        String textInsideParentheses = "";
        // The lookbehind starts the match right after "(" and the character class stops it before
        // the next ")".
        Pattern pattern = Pattern.compile("(?<=\\()([^)]+)");
        Matcher matcher = pattern.matcher(un.toString());

        if (matcher.find()) {
            // 匹配到括号内的文本
            textInsideParentheses = matcher.group(1);
        }

        return  textInsideParentheses;
    }


    /**
     * The listener is called on the render thread after each drawn frame and receives this
     * renderer's SurfaceTexture.
     */
    public void setRendererFrameListener(SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener) {
        this.frameListener = onFrameAvailableListener;
    }



}
