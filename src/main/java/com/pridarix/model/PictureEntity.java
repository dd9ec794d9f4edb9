/*
 * Immutable url, name and thumbnail triple passed between Android components as a Parcelable.
 * writeToParcel and the protected Parcel constructor use the same order: url, name, thumbnail.
 */
package com.pridarix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PictureEntity implements Parcelable {
    public final String url, name, thumbnail;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeString(this.thumbnail);
    }

    public PictureEntity(String url, String name, String thumbnail)
    {
        this.url = url;
        this.name = name;
        this.thumbnail = thumbnail;
    }


    protected PictureEntity(Parcel in) {
        this.url = in.readString();
        this.name = in.readString();
        this.thumbnail = in.readString();
    }

    /**
     * Android reads this static field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<PictureEntity> CREATOR = new Creator<PictureEntity>() {
        @Override
        public PictureEntity createFromParcel(Parcel source) {
            return new PictureEntity(source);
        }

        @Override
        public PictureEntity[] newArray(int size) {
            return new PictureEntity[size];
        }
    };
}
