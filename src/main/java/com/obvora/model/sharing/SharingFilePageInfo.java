/*
 * Holds one page of a shared file's page list, read from a JSON entry. Two pages are equal when
 * their document id and page number match, and the hash combines the same two values.
 */
package com.obvora.model.sharing;

import java.io.Serializable;

import org.json.JSONObject;

public class SharingFilePageInfo implements Serializable {
    private static final long serialVersionUID = -8363804544798350328L;
    private String type;
    private String imageUrl;
    private String docid;
    private int pageNum;
    private int width;
    private int height;

    /**
     * Reads one page entry of a page list.
     */
    public SharingFilePageInfo(JSONObject jsonObject) {
        type = jsonObject.optString("type");
        docid = jsonObject.optString("docid");
        imageUrl = jsonObject.optString("img_url");
        pageNum = jsonObject.optInt("page");
        width = jsonObject.optInt("width");
        height = jsonObject.optInt("height");
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SharingFilePageInfo that = (SharingFilePageInfo) o;

        // Type, image URL and size are ignored, so the same page with a new image URL still counts
        // as equal.
        if (pageNum != that.pageNum) return false;
        return docid.equals(that.docid);
    }

    @Override
    public int hashCode() {
        int result = docid.hashCode();
        // For example, with a docid hash of h and page 3, the result is 31*h + 3.
        result = 31 * result + pageNum;
        return result;
    }

    @Override
    public String toString() {
        // Type, width and height are left out of this text.
        return "SharingFilePageInfo{" +
                "docid='" + docid + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", pageNum=" + pageNum +
                '}';
    }
}
