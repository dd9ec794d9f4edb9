package com.fenlanix.voip.opengles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * A window surface on an EglCore, drawing into a Surface (a view or an encoder input).
 */
public class EglCore2 implements FrameSink {

    private EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;
    private final boolean releaseSurface;

    /**
     * @param releaseSurface whether release() also releases the Surface
     */
    public EglCore2(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        this.eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public void unmakeCurrent() {
        eglCore.makeNothingCurrent();
    }

    /**
     * Re-creates the window surface on a new EglCore, after the old core was released.
     */
    public void setEglCore(EglCore newEglCore) {
        if (surface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        eglCore = newEglCore;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public int getWidth() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
    }

    @Override
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    @Override
    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void release() {
        eglCore.destroySurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}
