/*
 * Holds one LED color as an Android color int, parsed from the decimal text DatabaseHandler
 * stores, and passes through a Parcel as description followed by color.
 */
package com.quavidor.dl2000.db;

import android.os.Parcel;
import android.os.Parcelable;

public class LEDSetting extends Setting {

    private int mColor;

    /**
     * Integer.parseInt throws NumberFormatException if data is not decimal integer text.
     */
    public LEDSetting (String description, String data) {
        setDescription(description);
        setColor(Integer.parseInt(data));
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    @Override
    protected void parseJson(String jsonString) {
        //not used
    }

    /**
     * Returns null rather than JSON, since the color travels as decimal text.
     */
    @Override
    public String toJson() {
        //Not used

        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getDescription());
        parcel.writeInt(mColor);
    }

    public static final Parcelable.Creator<LEDSetting> CREATOR = new Parcelable.Creator<LEDSetting>() {
        public LEDSetting createFromParcel(Parcel in) {
            return new LEDSetting(in);
        }

        public LEDSetting[] newArray(int size) {
            return new LEDSetting[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: description, then color.
     */
    private LEDSetting(Parcel in) {
        setDescription(in.readString());
        setColor(in.readInt());
    }
}
