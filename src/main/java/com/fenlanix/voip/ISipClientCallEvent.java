package com.fenlanix.voip;

/**
 * Sip client event callback
 */
public interface ISipClientCallEvent {
    /**
     * @param userid    User ID
     * @param callid    Signaling ID
     * @param audioplay The play state of audio
     * @param mediatype The type of media
     */
    void onAddTrack(int userid, long callid, boolean audioplay, int mediatype);

    /**
     * @param userId User ID
     * @param callid Signaling ID
     * @param width  Video Width
     * @param height Video Height
     */
    void onVideoSizeChange(int userId, long callid, int width, int height);

    /**
     * @param userId User ID
     * @param callid Signaling ID
     * @param diff   Difference Value
     * @param video  Video Feature Value
     */
    void onUpdateTrackContent(int userId, long callid, int diff, String video);

    /**
     * @param userId User ID
     * @param callid Signaling ID
     */
    void onRemoveTrack(int userId, long callid);

    /**
     * @param userId User ID
     * @param callid Signaling ID
     */
    void onProceeding(int userId, int callid);

    /**
     * @param userId User ID
     */
    void onAnswered(int userId);

    /**
     * @param userId User ID
     */
    void onIdle(int userId);

    /**
     * @param userId User ID
     * @param error  Error Code
     * @param reason Error Detail
     */
    void onFailure(int userId, int error, String reason);

    /**
     * @param userId User ID
     * @param state  Media State
     */
    void onConnected(int userId, int state);

    /**
     * @param userId User ID
     * @param state  Media State
     */
    void onMediaEvent(int userId, int state);

    /**
     * @param userId User ID
     * @param type   Type of error
     * @param reason Detail of Error
     */
    void onDisconnected(int userId, int type, String reason);

    /**
     * @param userId User ID
     * @param diff   Difference value
     */
    void onVideoShareRequest(int userId, int diff);

    /**
     * @param userId User ID
     * @param diff   Difference Value
     */
    void onScreenShareRequest(int userId, int diff);

    /**
     * @param userId User ID
     * @param finalurl The URI of Request
     */
    void onRedirected(int userId, String finalurl);
}
