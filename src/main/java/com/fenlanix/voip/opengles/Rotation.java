package com.fenlanix.voip.opengles;

/**
 * Clockwise rotation of a frame in steps of 90 degrees.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int asInt() {
        switch (this) {
            case ROTATION_90:
                return 90;
            case ROTATION_180:
                return 180;
            case ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Takes degrees (0, 90, 180, 270, or the same plus any multiple of 360); anything else is
     * an error.
     */
    public static Rotation fromInt(int rotation) {
        switch (((rotation % 360) + 360) % 360) {
            case 0:
                return NORMAL;
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                throw new IllegalStateException(rotation + " is an unknown rotation. Needs to be either 0, 90, 180 or 270!");
        }
    }
}
