/*
 * Parcelable holding a call id and a status. Its constructor reads a long then an int from a
 * Parcel, and writeToParcel writes them in that same order, so the two must stay in step.
 */
package com.fenlanix.voip.service;

import android.os.Parcel;
import android.os.Parcelable;

public class VOIPCall implements Parcelable {
    private long callId;

    private int status;

    protected VOIPCall(Parcel in) {
        callId = in.readLong();
        status = in.readInt();
    }

    public static final Creator<VOIPCall> CREATOR = new Creator<VOIPCall>() {
        @Override
        public VOIPCall createFromParcel(Parcel in) {
            return new VOIPCall(in);
        }

        @Override
        public VOIPCall[] newArray(int size) {
            return new VOIPCall[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(callId);
        dest.writeInt(status);
    }
}
