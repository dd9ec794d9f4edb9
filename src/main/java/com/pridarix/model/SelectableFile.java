/*
 * Wraps a NetworkFileInfo with two independent flags, selected and checked. Both start false, and
 * setting one never changes the other.
 */
package com.pridarix.model;

import com.obvora.model.sharing.NetworkFileInfo;

public class SelectableFile {
	private NetworkFileInfo file;
	/*两个状态，一个表示当前被选中，一个表示已打钩*/
	private boolean selected = false;
	private boolean checked = false;
	
	public SelectableFile(NetworkFileInfo nfi)
	{
		this.file = nfi;
	}
	public NetworkFileInfo getFile() {
		return file;
	}
	public boolean isSelected() {
		return selected;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
}
