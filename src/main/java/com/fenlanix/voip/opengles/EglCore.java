/*
 * Sets up an EGL display and rendering context in the constructor and then creates window or
 * pbuffer surfaces on the chosen config. With FLAG_TRY_GLES3 it first tries a GLES 3 config and
 * context, and falls back to GLES 2 when either is unavailable; if no GLES 2 config exists it
 * throws. Surfaces must use the same display and config as the context, which is why the fields
 * are shared by every method. Callers destroy their surfaces before release, which unbinds and
 * terminates the display.
 */
package com.fenlanix.voip.opengles;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL display and context (GLES 2, or 3 when asked and available). The context may share
 * with another one.
 */
public class EglCore {

    /** The surfaces will feed a MediaCodec or another recorder. */
    public static final int FLAG_RECORDABLE = 0x01;
    /** Try a GLES 3 context first. */
    public static final int FLAG_TRY_GLES3 = 0x02;

    /**
     * Attribute key that getConfig writes into the config list when FLAG_RECORDABLE is set.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig = null;
    /**
     * Stays -1 until a context exists, then holds 2 or 3 according to which attempt succeeded.
     */
    private int glVersion = -1;

    public EglCore(EGLContext sharedContext, int flags) {
        // A null shared context becomes EGL_NO_CONTEXT, so the new context shares objects with no
        // other context.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // neither is used afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // A failed GLES 3 attempt is silent. eglGetError is checked instead of the returned
        // handle, and eglContext stays EGL_NO_CONTEXT, so the GLES 2 path below runs.
        if ((flags & FLAG_TRY_GLES3) != 0) {
            EGLConfig config = getConfig(flags, 3);
            if (config != null) {
                int[] attrib3 = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
                EGLContext context = EGL14.eglCreateContext(eglDisplay, config, sharedContext, attrib3, 0);
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    eglConfig = config;
                    eglContext = context;
                    glVersion = 3;
                }
            }
        }
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            EGLConfig config = getConfig(flags, 2);
            if (config == null) {
                throw new RuntimeException("Unable to find a suitable EGLConfig");
            }
            int[] attrib2 = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(eglDisplay, config, sharedContext, attrib2, 0);
            // checkEglError throws, so a failed GLES 2 context aborts construction rather than
            // leaving a half-built core.
            checkEglError("eglCreateContext");
            eglConfig = config;
            eglContext = context;
            glVersion = 2;
        }
    }

    /**
     * Requests an 8-bit RGBA config. For version 3 the ES3 bit is added to the ES2 bit. Only the
     * first match is kept; when none match, configs[0] stays null and null is returned, as it is
     * when eglChooseConfig fails.
     */
    private EGLConfig getConfig(int flags, int version) {
        int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
        if (version >= 3) {
            renderableType |= EGLExt.EGL_OPENGL_ES3_BIT_KHR;
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_NONE, 0,      // placeholder for recordable
                EGL14.EGL_NONE
        };
        // With the flag set, the two slots before the final EGL_NONE become EGL_RECORDABLE_ANDROID
        // and 1. Without it, the first EGL_NONE ends the list, so the 0 after it is never read.
        if ((flags & FLAG_RECORDABLE) != 0) {
            attribList[attribList.length - 3] = EGL_RECORDABLE_ANDROID;
            attribList[attribList.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            return null;
        }
        return configs[0];
    }

    /**
     * Releases the context and display. Surfaces made with this core must be released first.
     */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinding before destroying lets the context go at once instead of lingering while
            // still current on this thread.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        // The fields are reset so a second release skips the EGL calls.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
    }

    public void destroySurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
    }

    /**
     * surface is a Surface or a SurfaceTexture.
     */
    public EGLSurface createWindowSurface(Object surface) {
        // Anything other than a Surface or SurfaceTexture throws before EGL is called.
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
            throw new RuntimeException("invalid surface: " + surface);
        }
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    /**
     * Creates an offscreen pbuffer of the given size on the same config as the context.
     */
    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttribs, 0);
        checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The same surface is used for both drawing and reading. A false result from EGL becomes
        // an exception.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void makeNothingCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Reports failure as false rather than throwing.
     */
    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // Sets the timestamp for the next swap of this surface, so it must be called before
        // swapBuffers for that frame.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
    }

    /**
     * A failed query leaves value[0] at 0, so 0 is returned.
     */
    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, what, value, 0);
        return value[0];
    }

    public EGLContext getContext() {
        return eglContext;
    }

    public int getGlVersion() {
        return glVersion;
    }

    private void checkEglError(String msg) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            // Formats the EGL error code in hex after the caller's message.
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
