/*
 * Contract for storing network files by browser id and checking presence by browser or file id.
 */
package com.pridarix.callback;

import com.obvora.model.sharing.NetworkFileInfo;

public interface NetworkFileCallback {

    void putFile(String browserId, NetworkFileInfo networkFile);

    void removeFile(String browserId);

    boolean isCached(String fileId);

    boolean containsFile(String browserId);

}
