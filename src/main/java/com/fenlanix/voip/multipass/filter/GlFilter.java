/*
 * Compiles a vertex and fragment shader pair into a GL program and draws one textured four-vertex
 * quad with it. onInit builds the program on the GL context current on the calling thread and
 * caches the attribute and uniform locations. onDraw then uses those locations to feed positions
 * and texture coordinates, bind the input texture on unit 0, run the subclass hook and draw. Every
 * GL call here needs that same context current. destroy deletes the program, after which init can
 * build it again.
 */
package com.fenlanix.voip.multipass.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * One GL drawing pass: a shader program that draws a texture over the given quad. Subclasses
 * supply their shaders and set their own uniforms in onDrawArraysPre().
 */
public class GlFilter {

    /**
     * The attribute names position and inputTextureCoordinate must match the names onInit looks
     * up, or their locations come back as -1.
     */
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    /**
     * inputImageTexture is the sampler uniform onInit looks up; onDraw points it at texture unit
     * 0.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final String vertexShader;
    private final String fragmentShader;
    protected int program;
    protected int attribPosition;
    protected int attribTextureCoordinate;
    protected int uniformTexture;
    protected int outputWidth;
    protected int outputHeight;
    protected int displayWidth;
    protected int displayHeight;
    /**
     * Set only by onInit and only when linking gave a nonzero program; onDraw refuses to draw
     * while it is false.
     */
    private boolean initialized;

    public GlFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * init is final and only forwards to onInit, so subclass setup belongs in an onInit override.
     */
    public final void init() {
        onInit();
    }

    /**
     * Builds the program on the current GL context.
     */
    public void onInit() {
        // loadProgram returns 0 on a compile or link failure. The location lookups below then
        // return -1 and initialized stays false.
        program = loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        initialized = program != 0;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The size of the frames drawn (the input). */
    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /** The size of the surface drawn to. */
    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /** Sets the subclass's uniforms before drawing. */
    protected void onDrawArraysPre() {
    }

    /**
     * Returns -1 without touching GL state when not initialized, and 0 after a draw. A textureId
     * of -1 skips binding, so the sampler reads whatever is already bound to unit 0.
     */
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!initialized) {
            return -1;
        }
        GLES20.glUseProgram(program);
        // glVertexAttribPointer reads from the buffer's current position, so the position is
        // reset. A buffer left advanced by an earlier read would shift every vertex. Size 2 with
        // stride 0 means tightly packed x,y pairs, as in GlGeometry.CUBE.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // getTextureTarget lets a subclass bind an external OES texture instead of a 2D one.
            // The same target is unbound after drawing.
            GLES20.glBindTexture(getTextureTarget(), textureId);
            // Unit 0 matches the glActiveTexture call just above.
            GLES20.glUniform1i(uniformTexture, 0);
        }
        // The hook runs after glUseProgram, so its glUniform calls reach this program, and before
        // the draw, so they affect this frame.
        onDrawArraysPre();
        // Four vertices as a triangle strip make two triangles covering the quad, so both buffers
        // must hold at least eight floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(getTextureTarget(), 0);
        return 0;
    }

    /**
     * Needs the context that built the program to be current. Calling it twice is harmless because
     * program is reset to 0.
     */
    public void destroy() {
        initialized = false;
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Compiles both stages and links them. Any failure deletes the objects created so far and
     * returns 0.
     */
    protected static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertex == 0) {
            return 0;
        }
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragment == 0) {
            GLES20.glDeleteShader(vertex);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // The shaders are deleted right after linking. Because they are still attached, GL only
        // marks them and frees them with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (linked[0] == 0) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Returns 0 after deleting the shader when compilation fails. The info log is not read, so the
     * reason is not reported.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
