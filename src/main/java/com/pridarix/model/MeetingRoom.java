/*
 * Serializable snapshot of a meeting room parsed from JSON. It holds the name, id, logo, subject,
 * capacity, owner name and update time, plus admin, running, scheduling and organization flags.
 * The update-time display string is computed once in the constructor and is not refreshed
 * afterwards. There are no setters, so values change only by parsing a new object.
 */
package com.pridarix.model;

import java.io.Serializable;

import app.logging.DateUtils;

import org.json.JSONObject;

public class MeetingRoom implements Serializable
{
	private String _name;// 名字
	private String _roomID;
	private String _logo;
	private String _subject;// 主题
	private int _capacity;
	private boolean _admin;
	private boolean _running;// 是否启动
	private String _ownername;
	private boolean _scheduling;
	private boolean _isOrganization;
	private long _updateTime;
	private String updateTimeString;
	
	public MeetingRoom(JSONObject object)
	{
		_name = object.optString("name");
		_roomID = object.optString("id");
		_logo = object.optString("logo");
		_subject = object.optString("subject");
		_capacity = object.optInt("capacity");
		_admin = object.optBoolean("admin");
		_ownername = object.optString("ownername");
		_isOrganization = object.optBoolean("isorganization");
		// Stored as read; it is converted to milliseconds only when the display string is
		// formatted below.
		_updateTime = object.optLong("updatetime");
		_running = object.optBoolean("running");
		_scheduling = object.optBoolean("scheduling");

		// Multiplying by 1000 treats the value as seconds, e.g. 60 becomes 60000 ms; a missing key
		// gives 0.
		updateTimeString = DateUtils.formatSmartDate(_updateTime * 1000);
	}

	public String getLogo()
	{
		return _logo;
	}

	public String getName()
	{
		return _name;
	}

	public String getOwnerName()
	{
		return _ownername;
	}

	public String getRoomId()
	{
		return _roomID;
	}

	public String getSubject()
	{
		return _subject;
	}

	public String getUpdateTimeString()
	{
		return updateTimeString;
	}

	public boolean isAdmin()
	{
		return _admin;
	}

	public boolean isRunning()
	{
		return _running;
	}

	public boolean isScheduling()
	{
		return _scheduling;
	}
}
