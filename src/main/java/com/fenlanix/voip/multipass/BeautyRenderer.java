/*
 * Renders the camera's external texture through one GlFilter pass with optional smoothing and
 * mirroring. onInit must run once the program exists to find the uniform locations. setTexMatrix,
 * setBeautyLevel and setMode only store values. onDrawArraysPre uploads the stored values before
 * each draw, so a change takes effect on the next frame.
 */
package com.fenlanix.voip.multipass;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.fenlanix.voip.multipass.filter.GlFilter;

/**
 * Draws the camera's external (OES) texture with skin smoothing. The level (0 to 5) sets how
 * strongly neighbouring pixels of similar colour are blended; 0 draws the frame unchanged.
 * The mode mirrors the picture: bit 0 horizontally, bit 1 vertically.
 */
public class BeautyRenderer extends GlFilter {

    /**
     * mix with a 0 or 1 mirror component picks either coord or 1 - coord per axis: with mode 1, x
     * 0.2 becomes 0.8. Mirroring happens before the texture transform.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "uniform vec2 mirror;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    vec2 coord = mix(inputTextureCoordinate.xy, 1.0 - inputTextureCoordinate.xy, mirror);\n"
            + "    textureCoordinate = (textureTransform * vec4(coord, 0.0, 1.0)).xy;\n"
            + "}";

    /**
     * Each pixel blends its 24 neighbours within two texels. Weight is 1 - min(4 × colour
     * distance, 1), so a neighbour at distance 0.1 weighs 0.6, one at 0.25 or more weighs 0, and
     * the centre weighs 1. The average is mixed with the centre by strength.
     */
    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "uniform vec2 singleStepOffset;\n"
            + "uniform float strength;\n"
            + "void main() {\n"
            + "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    if (strength <= 0.0) {\n"
            + "        gl_FragColor = centre;\n"
            + "        return;\n"
            + "    }\n"
            + "    vec3 sum = centre.rgb;\n"
            + "    float weights = 1.0;\n"
            + "    for (int x = -2; x <= 2; x++) {\n"
            + "        for (int y = -2; y <= 2; y++) {\n"
            + "            if (x == 0 && y == 0) continue;\n"
            + "            vec3 sample = texture2D(inputImageTexture, textureCoordinate + singleStepOffset * vec2(float(x), float(y))).rgb;\n"
            + "            float w = 1.0 - min(distance(sample, centre.rgb) * 4.0, 1.0);\n"
            + "            sum += sample * w;\n"
            + "            weights += w;\n"
            + "        }\n"
            + "    }\n"
            + "    gl_FragColor = vec4(mix(centre.rgb, sum / weights, strength), centre.a);\n"
            + "}";

    private final Context context;
    private final float[] texMatrix = new float[16];
    private int uniformTexMatrix;
    private int uniformMirror;
    private int uniformStepOffset;
    private int uniformStrength;
    private int beautyLevel;
    private int mode;

    public BeautyRenderer(Context context) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        this.context = context;
        // The identity matrix samples untransformed until the first setTexMatrix call.
        Matrix.setIdentityM(texMatrix, 0);
    }

    @Override
    public void onInit() {
        super.onInit();
        uniformTexMatrix = GLES20.glGetUniformLocation(program, "textureTransform");
        uniformMirror = GLES20.glGetUniformLocation(program, "mirror");
        uniformStepOffset = GLES20.glGetUniformLocation(program, "singleStepOffset");
        uniformStrength = GLES20.glGetUniformLocation(program, "strength");
    }

    @Override
    protected int getTextureTarget() {
        // The external OES target matches the shader's samplerExternalOES. A plain 2D target would
        // not bind the camera texture.
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /** The SurfaceTexture's transform matrix for the frame about to be drawn. */
    public void setTexMatrix(float[] matrix) {
        // A null array or one shorter than 16 is ignored, and the previous matrix stays. Only the
        // first 16 values are copied.
        if (matrix != null && matrix.length >= 16) {
            System.arraycopy(matrix, 0, texMatrix, 0, 16);
        }
    }

    public void setBeautyLevel(int level) {
        // Clamps to 0–5, so 7 becomes 5 and -1 becomes 0.
        beautyLevel = Math.max(0, Math.min(5, level));
    }

    public int getBeautyLevel() {
        return beautyLevel;
    }

    public void setMode(int mode) {
        // Stored unmasked; onDrawArraysPre reads only bits 0 and 1.
        this.mode = mode;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(uniformTexMatrix, 1, false, texMatrix, 0);
        GLES20.glUniform2f(uniformMirror, (mode & 1) != 0 ? 1.0f : 0.0f, (mode & 2) != 0 ? 1.0f : 0.0f);
        // One output pixel in texture units, e.g. 1/720 for width 720. Before a size is known, the
        // step is 0, so every neighbour samples the centre and the output equals the input.
        float stepX = outputWidth > 0 ? 1.0f / outputWidth : 0.0f;
        float stepY = outputHeight > 0 ? 1.0f / outputHeight : 0.0f;
        GLES20.glUniform2f(uniformStepOffset, stepX, stepY);
        // Level 3 gives strength 0.6, and level 0 gives 0, which takes the shader's unchanged
        // path.
        GLES20.glUniform1f(uniformStrength, beautyLevel / 5.0f);
    }
}
