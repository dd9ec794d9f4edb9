/*
 * Image payload for a message built from a local file. It starts with no url or thumb and gets
 * them once an upload reports back.
 */
package com.obvora.model.z;

public class LocalImageContent extends MediaContent {

    private boolean uploaded = false;
    private String localPath;

    public LocalImageContent(String localPath, String filename) {
        this.localPath = localPath;
        this.filename = filename;
    }

    public String getLocalPath() {
        return localPath;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploadResult(boolean result, String newThumb, String newUrl) {
        // The url and thumb are stored as given, even when result is false.
        uploaded = result;
        url = newUrl;
        thumb = newThumb;
    }
}
