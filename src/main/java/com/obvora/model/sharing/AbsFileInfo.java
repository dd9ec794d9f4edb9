/*
 * Serializable base for file entries, holding a name, an extension and a directory flag that
 * subclasses fill in.
 */
package com.obvora.model.sharing;

import java.io.Serializable;

public abstract class AbsFileInfo implements Serializable {
    protected boolean isDirectory = false;
    protected String mName;
    protected String mExtension;

    public String getExtension() {
        return mExtension;
    }

    public String getName() {
        return mName;
    }
}
