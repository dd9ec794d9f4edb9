package com.fenlanix.sip;

/**
 * Registration and incoming-call callbacks, handed to native code through SipClient.setsipevents.
 */
public interface ISipClientSipEvent {

    public void onInvite(int index, String targetUriFrom, String targetUriTo,String cid);

    /**
     * 注册成功事件
     */
    public void onRegistered();

    /**
     * 注销事件
     * @param reason
     * see the SIP_UNREG_* constants in {@link SipClient}
     */
    public void onUnRegistered(int reason);
}
