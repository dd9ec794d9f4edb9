package com.fenlanix.voip;

/**
 * Sip client Event Callback Interface
 */
public interface ISipClientSipEvent {

    /**
     * Callback already registered
     */
    void onRegistered();

    /**
     * Callback just unregistered
     * @param status return code to phone
     */
    void onUnRegistered(int status);

    /**
     * Callback Incoming Call Indication
     * @param userId user ID
     * @param callid Signaling ID
     * @param caller the caller (Cell set)
     * @param peer the number of caller(Cell set)
     * @param mediatype Media type
     */
    void onInvite(int userId, String callid,String caller, String peer, int mediatype);

    /**
     * @param from The caller(sender)
     * @param to The number of receiver
     * @param body Body of messages
     * @param userId User ID
     */
    void onMessage(String from, String to, String body, int userId);
}
