/*
 * Holds one leash preset: a title plus five integer parameters, built from a settings row's JSON
 * text and written back by toJson with the same six keys. The increment and decrement methods step
 * one field at a time within fixed bounds. The object passes through a Parcel with its fields in a
 * fixed order.
 */
package com.quavidor.dl2000.db;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LeashSetting extends Setting {

    /**
     * The initializers below act as fallbacks. parseJson stops at the first missing or mistyped
     * key, so the fields after it keep these values, and mTitle stays null if the title key fails.
     */
    String mTitle;
    int mSignalLevel1 = 30;
    int mSignalLevel2 = 27;
    int mSignalLevel3 = 20;
    int mGraceTicks = 15;
    int mTxStrength = 3;

    /**
     * Must read in exactly the order writeToParcel writes: description, title, three signal
     * levels, grace ticks, then tx strength.
     */
    private LeashSetting(Parcel in) {
        setDescription(in.readString());
        setTitle(in.readString());
        mSignalLevel1 = in.readInt();
        mSignalLevel2 = in.readInt();
        mSignalLevel3 = in.readInt();
        mGraceTicks = in.readInt();
        mTxStrength = in.readInt();
    }

    public LeashSetting (String description,String json) {
        setDescription(description);
        parseJson(json);
    }

    /**
     * Assigns fields in key order. A JSONException is printed and swallowed, so fields parsed
     * before the failing key keep their new values and the rest stay unchanged. Parsed values are
     * not clamped to the ranges the step methods keep.
     */
    protected void parseJson(String jsonString) {
        JSONObject settings;
        try {
            settings = new JSONObject(jsonString);
            mTitle = settings.getString("title");
            mSignalLevel1 = settings.getInt("signal_level_1");
            mSignalLevel2 = settings.getInt("signal_level_2");
            mSignalLevel3 = settings.getInt("signal_level_3");
            mGraceTicks = settings.getInt("grace_ticks");
            mTxStrength = settings.getInt("tx_strength");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the keys parseJson reads, so the output can go through DatabaseHandler.update and
     * be parsed back. org.json's put with a null value removes the key, so a null title leaves no
     * title key.
     */
    public String toJson() {
        JSONObject settings = new JSONObject();

        try {
            settings.put("title", getTitle());
            settings.put("signal_level_1", getSignalLevel1());
            settings.put("signal_level_2", getSignalLevel2());
            settings.put("signal_level_3", getSignalLevel3());
            settings.put("grace_ticks", getGraceTicks());
            settings.put("tx_strength", getTxStrength());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings.toString();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getSignalLevel1(){
        return mSignalLevel1;
    }

    /**
     * Signal levels step within 1 to 31. Incrementing at 31 leaves the value at 31, and
     * decrementing at 1 leaves it at 1.
     */
    public void incrementSignalLevel1(){
        if (mSignalLevel1 < 31) {
            mSignalLevel1++;
        }
    }

    public void decrementSignalLevel1(){
        if (mSignalLevel1 > 1) {
            mSignalLevel1--;
        }
    }

    public void incrementSignalLevel2(){
        if (mSignalLevel2 < 31) {
            mSignalLevel2++;
        }
    }

    public void decrementSignalLevel2(){
        if (mSignalLevel2 > 1) {
            mSignalLevel2--;
        }
    }
    public void incrementSignalLevel3(){
        if (mSignalLevel3 < 31) {
            mSignalLevel3++;
        }
    }

    public void decrementSignalLevel3(){
        if (mSignalLevel3 > 1) {
            mSignalLevel3--;
        }
    }

    /**
     * Grace ticks step within 1 to 255.
     */
    public void incrementGraceTicks(){
        if (mGraceTicks < 255) {
            mGraceTicks++;
        }
    }

    public void decrementGraceTicks(){
        if (mGraceTicks > 1) {
            mGraceTicks--;
        }
    }
    /**
     * Tx strength steps within 0 to 7 and is the only leash field allowed to reach 0.
     */
    public void incrementTxStrength(){
        if (mTxStrength < 7) {
            mTxStrength++;
        }
    }

    public void decrementTxStrength(){
        if (mTxStrength > 0) {
            mTxStrength--;
        }
    }

    public int getSignalLevel2(){
        return mSignalLevel2;
    }
    public int getSignalLevel3(){
        return mSignalLevel3;
    }
    public int getGraceTicks(){return mGraceTicks;}
    public int getTxStrength() {return mTxStrength;}

    /**
     * The write order must match the private Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getDescription());
        parcel.writeString(getTitle());
        parcel.writeInt(getSignalLevel1());
        parcel.writeInt(getSignalLevel2());
        parcel.writeInt(getSignalLevel3());
        parcel.writeInt(getGraceTicks());
        parcel.writeInt(getTxStrength());
    }

    public static final Parcelable.Creator<LeashSetting> CREATOR = new Parcelable.Creator<LeashSetting>() {
        public LeashSetting createFromParcel(Parcel in) {
            return new LeashSetting(in);
        }

        public LeashSetting[] newArray(int size) {
            return new LeashSetting[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
