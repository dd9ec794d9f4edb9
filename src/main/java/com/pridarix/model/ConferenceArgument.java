/*
 * Serializable holder of a conference id, user id, nickname and call index for handing between
 * components. setConferenceInfo can later replace the conference id and call index. The user id
 * and nickname stay fixed after construction.
 */
package com.pridarix.model;

import java.io.Serializable;

public class ConferenceArgument implements Serializable
{

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 4218578063607748831L;
	protected String conferenceId;
	protected String userId;
	protected String nickName;
	protected int callIndex;
	
	public ConferenceArgument(String inId, String uid, String nick)
	{
		// -1 is used as the call index when none is supplied.
		this(inId, uid, nick, -1);
	}
	
	public ConferenceArgument(String inId, String uid, String nick, int callIndex)
	{
		this.conferenceId = inId;
		this.userId = uid;
		this.nickName = nick;
		this.callIndex = callIndex;
	}
	
	public void setConferenceInfo(String inId, int callIndex)
	{
		this.conferenceId = inId;
		this.callIndex = callIndex;
	}
	
	public int getCallIndex()
	{
		return callIndex;
	}

	public String getConferenceId()
	{
		return conferenceId;
	}

	public String getUserId()
	{
		return userId;
	}

	public String getNickName()
	{
		return nickName;
	}	
}
