/*
 * Describes a file to upload by id, name, path, extension, state, progress and size. The path
 * constructor reads the name, size and existence from disk once. The no-arg constructor leaves
 * every field for the setters to fill in. toString lists all fields.
 */
package com.pridarix.model;

import java.io.File;
import java.io.Serializable;

public class UploadFileInfo implements Serializable
{
	private static final long serialVersionUID = 1024777579585244552L;
	private int id;
	private String name;
	private String path;
	private String extension;
	private int state;//0x01表示本地文件存在，0x05表示本地文件不存在
	private long progress;
	private long size;

	/**
	 * Leaves numbers at 0 and strings null, so state 0 matches neither value named on the state
	 * field.
	 */
	public UploadFileInfo()
	{

	}

	public UploadFileInfo(String filePath)
	{
		File file = new File(filePath);

		String fn = file.getName();
		this.name = fn;
		this.path = filePath;
		this.extension = LocalFileBrowser.getExtension(fn);
		// File.length() returns 0 for a file that does not exist, so a missing path gets size 0.
		this.size = file.length();
		// Existence is checked only here, and the state is not refreshed if the file later appears
		// or disappears.
		this.state = file.exists() ? 0x01 : 0x05;
	}

	public String getExtension()
	{
		return extension;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public long getProgress()
	{
		return progress;
	}

	public long getSize()
	{
		return size;
	}

	public int getState()
	{
		return state;
	}

	public void setExtension(String extension)
	{
		this.extension = extension;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setProgress(long progress)
	{
		this.progress = progress;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	@Override
	public String toString()
	{
		return "UploadFileInfo [id=" + id + ", name=" + name + ", path=" + path + ", extension=" + extension + ", state=" + state + ", progress=" + progress + ", size=" + size + "]";
	}
}
