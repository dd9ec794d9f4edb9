/*
 * Describes one file shared in a conference, built from a JSON entry plus a sequence number
 * supplied by the caller. buildJson writes the keys that fromJson reads, turning a NetworkFileInfo
 * and the conference and owner data into such an entry. Reading a built entry back therefore gives
 * page 1, status 0 and deleted false. Equality and hashing use only the document id, and
 * getFileUrl falls back to the thumbnail when no HD URL is set.
 */
package com.obvora.model.sharing;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingFile implements Serializable {
    private static final long serialVersionUID = 2964696298691186965L;
    private String docId;
    private String fileName;
    private String fileType;
    private String fileThumbnail;
    private String fileHDUrl;
    private String fileOwner;
    private String ownerName;
    private int currentPage;
    private int filePages;
    private int fileStatus;
    private String conferenceId;
    private String baseUri;
    private String sessionId;

    private int width = 0;
    private int height = 0;
    /**
     * Not stored in the JSON; only the argument passed to fromJson sets it.
     */
    private int sequenceNumber;
    private boolean deleted;

    private SharingFile(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Missing keys read as "" for strings, 0 for numbers and false for "deleted", so no string
     * field is null after this.
     */
    public static final SharingFile fromJson(int sequenceNumber, JSONObject jsonObject) {
        SharingFile fileInfo = new SharingFile(sequenceNumber);
        fileInfo.docId = jsonObject.optString("docId");
        fileInfo.fileType = jsonObject.optString("fileType");
        fileInfo.ownerName = jsonObject.optString("ownerName");
        fileInfo.fileThumbnail = jsonObject.optString("fileThumbnail");
        fileInfo.fileHDUrl = jsonObject.optString("fileUrl");
        fileInfo.fileOwner = jsonObject.optString("fileOwner");
        fileInfo.currentPage = jsonObject.optInt("currentPage");
        fileInfo.filePages = jsonObject.optInt("filePages");
        fileInfo.conferenceId = jsonObject.optString("confId");
        fileInfo.fileName = jsonObject.optString("fileName");
        fileInfo.fileStatus = jsonObject.optInt("fileStatus");
        fileInfo.baseUri = jsonObject.optString("baseuri");
        fileInfo.width = jsonObject.optInt("width");
        fileInfo.height = jsonObject.optInt("height");
        fileInfo.sessionId = jsonObject.optString("sessionId");
        fileInfo.deleted = jsonObject.optBoolean("deleted");
        return fileInfo;
    }

    /**
     * TextUtils.equals handles null, so a null docId gives false; only an exact match of the
     * constant gives true.
     */
    public static final boolean isEmptyUuid(String docId) {
        return TextUtils.equals("00000000-0000-0000-0000-000000000000", docId);
    }

    public static JSONObject buildJson(String conferenceId, NetworkFileInfo info, String fileHDUrl,
                      String fileOwner, String ownerName, String baseUri, String sessionId) {
        final JSONObject element = new JSONObject();
        try {
            element.put("docId", info.getDocId());
            element.put("fileType", info.getExtension());
            element.put("fileThumbnail", info.getThumbUrl());
            element.put("fileUrl", fileHDUrl);
            element.put("fileOwner", fileOwner);
            element.put("ownerName", ownerName);
            element.put("currentPage", 1);
            element.put("filePages", info.getPages());
            element.put("confId", conferenceId);
            element.put("fileName", info.getName());
            // Because of status 0, isReady is false for a newly built entry until an entry with
            // status 1 is read.
            element.put("fileStatus", 0);
            element.put("baseuri", baseUri);
            element.put("width", info.getWidth());
            element.put("height", info.getHeight());
            element.put("sessionId", sessionId);
        } catch (
                JSONException e) {
            // If a put fails, the element is returned holding only the keys written before it.
            e.printStackTrace();
        }
        return element;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public String getDocId() {
        return docId;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SharingFile file = (SharingFile) o;
        // Two entries with the same docId but different sequence numbers or pages are therefore
        // equal, and a HashSet keeps only one of them.
        return docId.equals(file.docId);
    }

    public int getFilePages() {
        return filePages;
    }

    public String getFileThumbnail() {
        return fileThumbnail;
    }

    @Override
    public int hashCode() {
        return docId.hashCode();
    }

    public String getFileType() {
        return fileType;
    }

    public String getFileUrl() {
        // For example, with "fileUrl" empty and a thumbnail of "t.png", this returns "t.png".
        return TextUtils.isEmpty(fileHDUrl) ? fileThumbnail : fileHDUrl;
    }

    public int getHeight() {
        return height;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getWidth() {
        return width;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isReady() {
        // Only status 1 counts as ready; the 0 that buildJson writes, and any other value, do not.
        return 1 == fileStatus;
    }

    /**
     * The file name: the wanted-file lists show it as the row's name.
     */
    public String getPath() {
        return fileName;
    }

    /**
     * The HD URL as the JSON holds it ("fileUrl"), without the thumbnail fallback of getFileUrl.
     */
    public String getDownloadUrl() {
        return fileHDUrl;
    }

    /**
     * Where the file's pages lie on the server ("baseuri").
     */
    public String getLocalPath() {
        return baseUri;
    }

    /**
     * The width: the wanted-file list reads the dimension as duration x size.
     */
    public int getDuration() {
        return width;
    }

    /**
     * The height, see getDuration.
     */
    public int getSize() {
        return height;
    }

    /**
     * Whether the file's type, from the extension of its name, can be shared in a conference:
     * documents, text and images, in any case.
     */
    public static boolean isSupported(String fileName) {
        // A name with no dot has no extension and is rejected; a leading dot still counts, so
        // ".png" yields "png" and passes.
        if (TextUtils.isEmpty(fileName) || fileName.lastIndexOf('.') < 0) {
            return false;
        }
        // Takes the text after the last dot and lower-cases it with the root locale:
        // "report.v2.PDF" gives "pdf" and passes, while "archive." gives "" and fails.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        return java.util.Arrays.asList("doc", "docx", "pdf", "xls", "xlsx", "ppt", "pptx", "txt",
                "jpg", "jpeg", "png", "bmp", "gif").contains(ext);
    }

    @Override
    public String toString() {
        // Converts to the file name, which is an empty string when "fileName" was missing.
        return fileName;
    }
}
