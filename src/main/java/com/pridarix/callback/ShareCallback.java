/*
 * Holds a single selected id and decides which files are accepted.
 */
package com.pridarix.callback;

import com.pridarix.model.CheckableFile;

public interface ShareCallback {
    String getSelectedId();
    void setSelectedId(String id);
    boolean isAccepted(CheckableFile file);
}
