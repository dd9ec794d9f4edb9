/*
 * Holds one attachment's fields unchanged after construction and carries them between components
 * in a Parcel. writeToParcel writes the six strings and then the page count, and the Parcel
 * constructor reads them back in that same order through the main constructor.
 */
package com.pridarix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attachment of a conference room, passed to ConfRoomAttachmentActivity as a Parcelable.
 */
public class ConfAttachment implements Parcelable {
    public final String id, name, url, originalUrl, thumbnailUrl, extension;
    public final int pageCount;

    public ConfAttachment(String id, String name, String url, String originalUrl, String thumbnailUrl,
                          String extension, int pageCount) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.originalUrl = originalUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.extension = extension;
        this.pageCount = pageCount;
    }

    protected ConfAttachment(Parcel in) {
        // Java evaluates these arguments left to right, so the reads follow the write order;
        // reordering either side would silently swap fields between each other.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeString(this.originalUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.extension);
        dest.writeInt(this.pageCount);
    }

    /**
     * The platform looks up this public static field named CREATOR to rebuild single instances and
     * arrays from a Parcel.
     */
    public static final Creator<ConfAttachment> CREATOR = new Creator<ConfAttachment>() {
        @Override
        public ConfAttachment createFromParcel(Parcel source) {
            return new ConfAttachment(source);
        }

        @Override
        public ConfAttachment[] newArray(int size) {
            return new ConfAttachment[size];
        }
    };
}
