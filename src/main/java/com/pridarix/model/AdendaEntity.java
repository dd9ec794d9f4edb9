/*
 * Holds one immutable entry of title, name, phone, avatar and a long duration. It can be built
 * from a JSON object, from explicit values or from a Parcel. toJson writes the same five keys the
 * JSON constructor reads, so an entry can round-trip through JSON. writeToParcel and the Parcel
 * constructor keep one shared field order: title, name, phone, avatar, duration.
 */
package com.pridarix.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.notify.CrashLogger;

import org.json.JSONObject;

public class AdendaEntity implements Parcelable {
    public final String title, name, phone, avatar;
    public final long duration;

    public AdendaEntity(JSONObject object)
    {
        // optString yields an empty string instead of null when a key is absent, and optLong
        // yields 0 for a missing duration, so a sparse object still builds.
        title = object.optString("title");
        name = object.optString("name");
        phone = object.optString("phone");
        avatar = object.optString("avatar");
        duration = object.optLong("duration");
    }

    public JSONObject toJson()
    {
        JSONObject object = new JSONObject();
        try {
            object.put("title", title);
            object.put("duration", duration);
            object.put("name", name);
            object.put("phone", phone);
            object.put("avatar", avatar);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeString(this.avatar);
        dest.writeLong(this.duration);
    }

    public AdendaEntity(String title, String name, String phone, String avatar, long duration)
    {
        this.title = title;
        this.name = name;
        this.phone = phone;
        this.avatar = avatar;
        this.duration = duration;
    }

    protected AdendaEntity(Parcel in) {
        this.title = in.readString();
        this.name = in.readString();
        this.phone = in.readString();
        this.avatar = in.readString();
        this.duration = in.readLong();
    }

    /**
     * Android looks up this static CREATOR field to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<AdendaEntity> CREATOR = new Creator<AdendaEntity>() {
        @Override
        public AdendaEntity createFromParcel(Parcel source) {
            return new AdendaEntity(source);
        }

        @Override
        public AdendaEntity[] newArray(int size) {
            return new AdendaEntity[size];
        }
    };
}
