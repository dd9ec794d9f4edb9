/*
 * Static helper that creates a GL texture for sampling a SurfaceTexture on the current context.
 */
package com.fenlanix.voip.opengles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class TextureFactory {

    private TextureFactory() {
    }

    /**
     * Creates an external (OES) texture for a SurfaceTexture on the current context. Returns -1
     * when GL reports an error.
     */
    public static int createOesTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // glGetError also reports an error left over from earlier GL calls on this context. In
        // that case the new texture is deleted and -1 is returned as well.
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            GLES20.glDeleteTextures(1, textures, 0);
            return -1;
        }
        return textures[0];
    }
}
