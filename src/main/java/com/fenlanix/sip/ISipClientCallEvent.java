package com.fenlanix.sip;

/**
 * Callbacks for one call each, identified by index. onMediaEvent states match SipClient's
 * SIPCLIENT_MEDIA_* constants.
 */
public interface ISipClientCallEvent {

    public void onAnswered(int index);

    public void onConnected(int index);

    public void onDisconnected(int index, int status, String reason);

    public void onFailure(int index,int statusCode,String reason);

    public void onIdle(int index);

    /**
     * @param state
     * 0 - ok
     * 1 - poor
     * 2 - timeout
     * 3 - error
     * 4 - local ok
     * 5 - local error
     * 6 - long silence
     */
    public void onMediaEvent(int index, int state);

    public void onProceeding(int index,int statusCode);

    public void onRedirected(int index, String target);
}
