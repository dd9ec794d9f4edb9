/*
 * Reads one file entry from a JSON object into fields and precomputes display strings for its size
 * and upload time. Missing keys fall back to empty strings or 0 through the opt readers. The class
 * has no setters, so the derived strings stay consistent with the raw values.
 */
package com.obvora.model.sharing;

import android.text.TextUtils;

import app.logging.DateUtils;
import app.logging.FileUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class NetworkFileInfo extends AbsFileInfo implements Serializable {
    private String docId;
    private String thumbUrl;
    private String hdUrl;
    private String sizeString;
    private String uploadTimeString;
    private int pages = 0;
    private int convertedPage = 0;
    private int state;
    private long uploadTime = 0;// 时间戳
    private int width = 0;
    private int height = 0;
    private long size = 0;

    public NetworkFileInfo(JSONObject jsonObject) {
        docId = jsonObject.optString("doc_id");
        mName = jsonObject.optString("file_name");
        convertedPage = jsonObject.optInt("converted_page");
        state = jsonObject.optInt("state");
        pages = jsonObject.optInt("file_pages");
        mExtension = jsonObject.optString("file_type");
        thumbUrl = jsonObject.optString("thumb_url");
        hdUrl = jsonObject.optString("url");
        uploadTime = jsonObject.optLong("upload_time");
        width = jsonObject.optInt("width");
        height = jsonObject.optInt("height");
        size = jsonObject.optLong("file_size");
        // Formatted once here; a size of 0, as for a missing "file_size", still goes through
        // formatFileSize.
        sizeString = FileUtils.formatFileSize(size);
        // The stored upload time is multiplied by 1000 before formatting, so 1500 becomes 1500000;
        // because uploadTime is a long, the product does not overflow int.
        uploadTimeString = DateUtils.formatDateTime(uploadTime * 1000);
    }

    public String getDocId() {
        return docId;
    }

    public String getFileType() {
        return mExtension;
    }

    public String getDisplayUrl() {
        // optString gives "" for a missing "url", and in that case the thumbnail URL is used.
        return TextUtils.isEmpty(hdUrl) ? thumbUrl : hdUrl;
    }

    public int getHeight() {
        return height;
    }

    public int getPages() {
        return pages;
    }

    public String getSizeString() {
        return sizeString;
    }

    public int getState() {
        return state;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public String getUploadTimeString() {
        return uploadTimeString;
    }

    public int getWidth() {
        return width;
    }
}
