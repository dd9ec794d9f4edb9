/*
 * Immutable name, phone and email triple that Android components can pass to each other as a
 * Parcelable. The public constructor sets the fields directly. writeToParcel and the protected
 * Parcel constructor mirror each other in the order name, phone, email.
 */
package com.pridarix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseReservationPerson implements Parcelable {
    public final String name, phone, email;

    public BaseReservationPerson(String name, String phone, String email)
    {
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeString(this.email);
    }

    protected BaseReservationPerson(Parcel in) {
        this.name = in.readString();
        this.phone = in.readString();
        this.email = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<BaseReservationPerson> CREATOR = new Creator<BaseReservationPerson>() {
        @Override
        public BaseReservationPerson createFromParcel(Parcel source) {
            return new BaseReservationPerson(source);
        }

        @Override
        public BaseReservationPerson[] newArray(int size) {
            return new BaseReservationPerson[size];
        }
    };
}
