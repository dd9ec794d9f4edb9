/*
 * Holds rotation, flip, scale and size settings for a subclass and keeps direct vertex and texture
 * coordinate buffers in step with them. Each setter returns early when its value is unchanged and
 * otherwise calls adjustSize at once, on the caller's thread. adjustSize uses the same
 * cover-then-fit math as SurfaceRender: CENTER_INSIDE divides the quad's vertices, CENTER_CROP
 * pulls texture coordinates inward, and FIT_XY leaves the rotated and flipped defaults. Subclasses
 * read vertexBuffer and textureBuffer when drawing.
 */
package com.fenlanix.voip.video;

import com.fenlanix.voip.opengles.GlGeometry;
import com.fenlanix.voip.opengles.Rotation;

import app.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class VideoRender {

    protected int rotation;
    protected boolean flipHorizontal;
    protected boolean flipVertical;

    public enum ScaleType{
        CENTER_INSIDE, //长边撑满 短边等比
        CENTER_CROP, //短边撑满 长边不足剪切
        FIT_XY; //长宽都撑满 不等比补充
    }

    protected ScaleType scaleType = ScaleType.CENTER_CROP;
    /**
     * Preview and output sizes start at -1, meaning not yet set.
     */
    protected int previewWidth = -1;
    protected int previewHeight = -1;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;
    protected int outputWidth = -1;
    protected int outputHeight = -1;

    /**
     * Both buffers are direct and use native byte order and are filled with the unscaled defaults,
     * so a subclass can draw before any setter runs.
     */
    public VideoRender(){
        vertexBuffer = ByteBuffer.allocateDirect(GlGeometry.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(GlGeometry.CUBE).position(0);

        textureBuffer = ByteBuffer.allocateDirect(GlGeometry.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(GlGeometry.TEXTURE_COORDS).position(0);
    }


    /**
     * Rewrites both buffers in place from the current fields. Until setPreviewSize supplies
     * positive sizes, or when scaleType is FIT_XY, only the rotated and flipped default
     * coordinates are written.
     */
    protected void adjustSize() {

        LogUtils.logDebug("VideoRender", "adjustSize: "
                + "rotation:" + rotation + ",hori:"+flipHorizontal+",Vert:"+flipVertical
                + ",input "+ previewWidth + "," + previewHeight
                + ",output "+ outputWidth + "," + outputHeight);

        Rotation rotation = Rotation.fromInt(this.rotation);
        float[] textureCords = GlGeometry.getRotatedTextureCoords(rotation, this.flipHorizontal, this.flipVertical);
        float[] cube = GlGeometry.CUBE;

        // Only the preview size is checked here. The output size is used as given in the divisions
        // below.
        if (this.scaleType != ScaleType.FIT_XY && this.previewWidth > 0 && this.previewHeight > 0) {
            float ratio_width, ratio_height;
            // ratio = content_size / container_size
            int new_width, new_height;
            if (!isRotated90(this.rotation)) { // for {0, 180} or {360} degrees
                float ratioMax = Math.max(((float) this.outputWidth / (float) this.previewWidth), ((float) this.outputHeight / (float) this.previewHeight));

                //Image stretches to the display size.
                new_width = Math.round(this.previewWidth * ratioMax);
                new_height = Math.round(this.previewHeight * ratioMax);

                ratio_width = new_width / (float) this.outputWidth;
                ratio_height = new_height / (float) this.outputHeight;

                LogUtils.logInfo("VideoRender", "\tadjustSize: ratioMax1 " + ratioMax
                        + ", new " + new_width+ "," + new_height
                        + ", ratio_width " + ratio_width + "," + ratio_height);
            }else {
                float ratioMax = Math.max(((float) this.outputWidth / (float) this.previewHeight), ((float) this.outputHeight / (float) this.previewWidth));

                //Image stretches to the display size.
                new_width = Math.round(this.previewHeight * ratioMax);
                new_height = Math.round(this.previewWidth * ratioMax);

                // For 90 or 270 degrees the overshoot ratios are swapped, so ratio_width follows
                // the output height. For example, preview 640x480, output 1080x1920 and 90 degrees
                // give ratioMax 3.0, a 1440x1920 size, ratio_height 1.333 and ratio_width 1.0.
                ratio_height = new_width / (float) this.outputWidth;
                ratio_width = new_height / (float) this.outputHeight;


                LogUtils.logInfo("VideoRender", "\tadjustSize: ratioMax2 " + ratioMax
                        + ", new " + new_width+ "," + new_height
                        + ", ratio_width " + ratio_width + "," + ratio_height);

            }

            if (this.scaleType == ScaleType.CENTER_INSIDE) { //长边撑满 短边等比
                // center inside image within its bounds.
                float sx = isRotated90(this.rotation) ? ratio_width : ratio_height;
                float sy = isRotated90(this.rotation) ? ratio_height : ratio_width;
                // Even entries of CUBE are divided by sx and odd entries by sy. A ratio of 1.0
                // leaves that axis at its default.
                cube = new float[]{
                        GlGeometry.CUBE[0] / sx, GlGeometry.CUBE[1] / sy,
                        GlGeometry.CUBE[2] / sx, GlGeometry.CUBE[3] / sy,
                        GlGeometry.CUBE[4] / sx, GlGeometry.CUBE[5] / sy,
                        GlGeometry.CUBE[6] / sx, GlGeometry.CUBE[7] / sy,
                };
            }
            // Example with preview 640x480, output 1080x1080 and rotation 0: ratio_width = 1.333,
            // so wm = 0.125 and hm = 0, and horizontal coordinates move to 0.125 and 0.875.
            if(this.scaleType == ScaleType.CENTER_CROP){ //短边撑满 长边不足剪切
                // crop the overflowing part by moving the texture coordinates inwards
                float wm = (1.0f - 1.0f / ratio_width) / 2.0f;
                float hm = (1.0f - 1.0f / ratio_height) / 2.0f;
                textureCords = new float[]{
                        flipCoord(textureCords[0], wm), flipCoord(textureCords[1], hm),
                        flipCoord(textureCords[2], wm), flipCoord(textureCords[3], hm),
                        flipCoord(textureCords[4], wm), flipCoord(textureCords[5], hm),
                        flipCoord(textureCords[6], wm), flipCoord(textureCords[7], hm),
                };
            }
        }

        // clear() resets position and limit before the put, and position(0) rewinds the buffer for
        // the next draw.
        vertexBuffer.clear();
        vertexBuffer.put(cube).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }


    /**
     * Any non-zero coordinate is taken as the far edge and moved to 1 - pos, and a zero coordinate
     * is moved to pos.
     */
    private float flipCoord(float textureCord, float pos) {
        if (textureCord != 0.0f) return 1.0f - pos;
        return pos;
    }

    private boolean isRotated90(int rotation) {
        return rotation == 90 || rotation == 270;
    }


    /**
     * The rotation is given in degrees. Only 90 and 270 take the swapped-axis branch of
     * adjustSize.
     */
    public void setRotation(int rotation) {
        if (this.rotation == rotation) return;
        LogUtils.logInfo("VideoRender", "setRotation rotation=" + rotation);

        this.rotation = rotation;
        adjustSize();
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        if (this.flipHorizontal == flipHorizontal) return;
        this.flipHorizontal = flipHorizontal;
        adjustSize();
        LogUtils.logInfo("VideoRender", "flipHorizonal=" + this.flipHorizontal);
    }

    public void setFlipVertical(boolean flipVertical) {
        if (this.flipVertical == flipVertical) return;
        this.flipVertical = flipVertical;
        adjustSize();
        LogUtils.logInfo("VideoRender", "flipVertical=" + flipVertical);
    }


    /**
     * This is the input frame size that adjustSize compares against the output size.
     */
    public void setPreviewSize(int width, int height) {
        if (this.previewWidth == width && this.previewHeight == height) return;

        this.previewWidth = width;
        this.previewHeight = height;
        LogUtils.logInfo("VideoRender", "setPreviewSize width=" + this.previewWidth + ",height=" + this.previewHeight);
        adjustSize();
    }


    public void setOutputSize(int width, int height) {
        if (width == this.outputWidth && height == this.outputHeight) return;
        this.outputWidth = width;
        this.outputHeight = height;
        adjustSize();
    }

    public void setScaleType(ScaleType scaleType){
        if (this.scaleType == scaleType) return;
        this.scaleType = scaleType;
        adjustSize();
    }


}
