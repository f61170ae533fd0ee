/*
 * Base type for stored settings: each subclass turns its own fields to and from a JSON string and
 * writes itself to a Parcel, while this class keeps a description string.
 */
package com.quavidor.dl2000.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Abstract class for Setting objects stored in the local DB
 */
public abstract class Setting implements Parcelable {

    abstract protected void parseJson(String jsonDescription);
    abstract public String toJson();

    /**
     * SilentCommandSetting overrides both description accessors, so for it this field is never
     * set.
     */
    private String mDescription;

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    @Override
    public abstract int describeContents();

    @Override
    public abstract void writeToParcel(Parcel dest, int flags);
}
