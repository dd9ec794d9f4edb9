package com.obvora.websocket.conference;

/**
 * Called by ConferenceSocketClient on its handler thread. cid is the channel's second path
 * segment, and state is the raw "data" string. version is the "etag" value, or 0 when absent.
 */
public interface ConferenceEventListener {

    /**
     * 人员发生变化
     *
     * @param cid
     * @param version
     * @param state
     */
    void onMembersNotify(String cid, int version, String state);

    /**
     * 会议状态发生变化
     *
     * @param cid
     * @param version
     * @param state
     */
    void onConferenceNotify(String cid, int version, String state);

    /**
     * 会议发言人发生变化
     *
     * @param cid
     * @param state
     */
    void onActiveTalkersNotify(String cid, String state);

    /**
     * 会议sharing发生变化
     *
     * @param cid
     * @param version
     * @param state
     */
    void onSharingsNotify(String cid, int version, String state);

    /**
     * 会议 收到消息
     *
     * @param cid
     * @param state
     */
    void onPushMessage(String cid, String state);
}
