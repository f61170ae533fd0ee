/*
 * Holds a pulse's on time, off time and repetition count, parsed from and written to a JSON object
 * with the keys onTime, offTime and reps. The step methods keep each value within 1 to 100. The
 * object passes through a Parcel as its description followed by the three ints.
 */
package com.quavidor.dl2000.db;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PulseSetting extends Setting {

    /**
     * These stay 0 when parseJson fails before reaching their key.
     */
    private int onTime;
    private int offTime;
    private int reps;

    public PulseSetting (String description,String json) {
        setDescription(description);
        parseJson(json);
    }

    /**
     * A JSONException is printed and swallowed, so fields read before the failing key keep their
     * parsed values.
     */
    protected void parseJson(String jsonString) {
        JSONObject settings;
        try {
            settings = new JSONObject(jsonString);
            onTime = settings.getInt("onTime");
            offTime = settings.getInt("offTime");
            reps = settings.getInt("reps");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJson() {
        JSONObject settings = new JSONObject();

        try {
            settings.put("onTime", onTime);
            settings.put("offTime", offTime);
            settings.put("reps", reps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings.toString();
    }

    /**
     * Each step method clamps its value: onTime at 100 stays 100, and at 1 stays 1. Values from
     * JSON are not clamped, so a stored 0 stays 0 until it is incremented.
     */
    public void incrementOnTime(){
        if (onTime < 100) {
            onTime++;
        }
    }

    public void decrementOnTime(){
        if (onTime > 1) {
            onTime--;
        }
    }

    public void incrementOffTime(){
        if (offTime < 100) {
            offTime++;
        }
    }

    public void decrementOffTime(){
        if (offTime > 1) {
            offTime--;
        }
    }

    public void incrementReps(){
        if (reps < 100) {
            reps++;
        }
    }

    public void decrementReps(){
        if (reps > 1) {
            reps--;
        }
    }

    public int getOnTime(){
        return onTime;
    }
    public int getOffTime(){
        return offTime;
    }
    public int getReps(){
        return reps;
    }

    /**
     * Reads in the order writeToParcel writes: description, onTime, offTime, reps.
     */
    private PulseSetting(Parcel in) {
        setDescription(in.readString());
        onTime = in.readInt();
        offTime = in.readInt();
        reps = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getDescription());
        parcel.writeInt(onTime);
        parcel.writeInt(offTime);
        parcel.writeInt(reps);
    }

    public static final Parcelable.Creator<PulseSetting> CREATOR = new Parcelable.Creator<PulseSetting>() {
        public PulseSetting createFromParcel(Parcel in) {
            return new PulseSetting(in);
        }

        public PulseSetting[] newArray(int size) {
            return new PulseSetting[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
