/*
 * Holds the vertex positions and texture coordinates for a four-vertex triangle-strip quad, plus a
 * helper that builds rotated and mirrored copies of the coordinates.
 */
package com.fenlanix.voip.opengles;

/**
 * The full-screen quad and its texture coordinates, as triangle-strip vertex arrays.
 */
public class GlGeometry {

    /**
     * Vertex order is bottom-left, bottom-right, top-left, top-right, the order a strip of two
     * triangles needs.
     */
    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * v is 1 at the bottom vertices and 0 at the top, so a texture whose first row is the image
     * top appears upright.
     */
    public static final float[] TEXTURE_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    private GlGeometry() {
    }

    /**
     * Texture coordinates for the quad, rotated and then mirrored as asked. A new array each call.
     */
    public static float[] getRotatedTextureCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotated;
        switch (rotation) {
            case ROTATION_90:
                rotated = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                rotated = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                rotated = TEXTURE_ROTATED_270;
                break;
            case NORMAL:
            default:
                rotated = TEXTURE_COORDS;
                break;
        }
        // Cloning keeps the flips from changing the shared static arrays.
        float[] coords = rotated.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                // Mirrors u in place. For example, the NORMAL pair (0,1) becomes (1,1) with
                // flipHorizontal.
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
