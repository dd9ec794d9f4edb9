package com.fenlanix.voip;

/**
 * The interface of Camera
 */
public interface ISipClientCamera {

    /**
     * @param cameraID Camera id
     * @param width    Image Width
     * @param height   Image Height
     * @param fps      Frame Rate
     */
    void cameraStart(int cameraID, int width, int height, int fps);

    /**
     * Gets no camera id, so an implementation must track the camera that cameraStart opened.
     */
    void cameraStop();

    /**
     * @param cameraID Camera id
     * @param width    Image Width
     * @param height   Image Height
     * @param fps      Frame Rate
     */
    void cameraConfig(int cameraID, int width, int height, int fps);

    /**
     * Gets no settings, so any it reapplies must come from earlier calls.
     */
    void cameraRefresh();

    /**
     * @param kbitrate the bitrate
     */
    void cameraSetBitrate(int kbitrate);

    /**
     * @return The rate of Bit
     */
    int cameraGetBitrate();
}
