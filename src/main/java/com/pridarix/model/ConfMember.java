/*
 * Immutable conference member record of name, phone and host and muted flags, whose only
 * constructor reads from a Parcel. writeToParcel writes the same four values in the same order.
 */
package com.pridarix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfMember implements Parcelable {
    public final String name, phone;
    public final boolean host, muted;

    protected ConfMember(Parcel in) {
        this.name = in.readString();
        this.phone = in.readString();
        // Each boolean travels as one byte, and any nonzero byte reads back as true, matching the
        // 1 or 0 written in writeToParcel.
        this.host = in.readByte() != 0;
        this.muted = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeByte((byte) (this.host ? 1 : 0));
        dest.writeByte((byte) (this.muted ? 1 : 0));
    }

    public static final Parcelable.Creator<ConfMember> CREATOR = new Parcelable.Creator<ConfMember>() {
        @Override
        public ConfMember createFromParcel(Parcel source) {
            return new ConfMember(source);
        }

        @Override
        public ConfMember[] newArray(int size) {
            return new ConfMember[size];
        }
    };
}
