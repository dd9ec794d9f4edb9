/*
 * Wraps a SharingFile parsed from JSON together with a type of 1 or 2, set by whichever factory
 * built it. The private constructor leaves these factories as the only way to create one. Most
 * getters forward to the wrapped SharingFile. getDisplayName is where the type changes the result,
 * and isSupported checks the file name through SharingFile's static check.
 */
package com.pridarix.model;

import com.obvora.model.sharing.SharingFile;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *
 * 记录一个将要下载的文件，类型为1或2
 */
public class SharingFileWanted implements Serializable
{

	/**
	 * The -1 default is always overwritten, because both factories pass 1 or 2.
	 */
	private int type = -1;
	private SharingFile mSharingFile = null;
	
	private SharingFileWanted(int type, SharingFile sf)
	{
		this.type = type;
		this.mSharingFile = sf;
	}
	public static SharingFileWanted fromJsonType2(JSONObject obj)
	{
		// Both factories parse the JSON the same way and differ only in the type they store.
		SharingFile sf = SharingFile.fromJson(-1, obj);
		SharingFileWanted sfw = new SharingFileWanted(2, sf);
		
		return sfw;
	}
	
	public static SharingFileWanted fromJsonType1(JSONObject obj)
	{
		SharingFile sf = SharingFile.fromJson(-1, obj);
		SharingFileWanted sfw = new SharingFileWanted(1, sf);
		
		return sfw;
	}
	
	public String getName()
	{
		return mSharingFile.getFileName();
	}
	
	public String getPath()
	{
		return mSharingFile.getPath();
	}
	
	public int getCount()
	{
		return mSharingFile.getFilePages();
	}
	
	public String getMimeType()
	{
		return mSharingFile.getFileType();
	}
	
	public String getFileUrl()
	{
		return mSharingFile.getFileUrl();
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getSize()
	{
		return mSharingFile.getSize();
	}
	
	public String getDisplayName()
	{
		// A type 2 entry displays its download url instead of a name, while type 1 displays the
		// file name.
		if (2 == type)
			return mSharingFile.getDownloadUrl();
		else
			return mSharingFile.getFileName();
	}
	
	public String getLocalPath()
	{
		return mSharingFile.getLocalPath();
	}
	
	public String getDownloadUrl()
	{
		return mSharingFile.getDownloadUrl();
	}
	
	public int getDuration()
	{
		return mSharingFile.getDuration();
	}
	
	public boolean isSupported()
	{
		return SharingFile.isSupported(mSharingFile.getFileName());
	}
}
