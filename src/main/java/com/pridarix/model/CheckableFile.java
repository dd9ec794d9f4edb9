/*
 * Pairs a NetworkFileInfo with a mutable selected flag, so a list of files can track which entries
 * are selected.
 */
package com.pridarix.model;

import com.obvora.model.sharing.NetworkFileInfo;

public class CheckableFile {
	private NetworkFileInfo file;
	private boolean selected;

	public CheckableFile(NetworkFileInfo nfi, boolean selected) {
		this.file = nfi;
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public NetworkFileInfo getFile() {
		return file;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
