/*
 * A java.io.File that also carries a selected flag and the extension of its name.
 */
package com.pridarix.model;

import java.io.File;

/**
 * 自定义File类，增加是否被选中标志字段
 */
public class LocalFile extends File
{

	private static final long serialVersionUID = 6860283862355768847L;
	private boolean mSelected = false;
	private String mExtension = null;

	public LocalFile(String path)
	{
		super(path);
		// The extension is computed once here, and later getExtension calls return this stored
		// value.
		mExtension = LocalFileBrowser.getExtension(this.getName());
	}
	
	public String getExtension()
	{
		return mExtension;
	}
	
	public boolean isSelected()
	{
		return mSelected;
	}
	
	public void setSelected(boolean selected)
	{
		this.mSelected = selected;
	}
}
