/*
 * Holds an arousal vibration pattern as on time, off time, reps, count and interval, and turns it
 * into an Android vibrator pattern. Values come from JSON or a Parcel and go back out through
 * toJson and writeToParcel with matching keys and order. The step methods change one value by a
 * fixed amount within limits.
 */
package com.quavidor.dl2000.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArousalSetting extends Setting {
	/**
	 * Milliseconds, used directly as the vibration length; stepping keeps it in 1 to 2550.
	 */
	private int onTime;
	/**
	 * Seconds, multiplied by 1000 for the pattern; stepping moves it by 0.5 within 0.5 to 127.
	 */
	private double offTime;
	private int reps;
	private int count;
	/**
	 * Extra seconds added to the last pause of each count; stepping keeps it at least 0.5, with no
	 * upper limit.
	 */
	private double interval;
	
	public ArousalSetting(String description, String json) {
		setDescription(description);
		parseJson(json);
	}
	
	@Override
	protected void parseJson(String json) {
		// Keys are read in order; at the first missing or invalid one the rest keep their current
		// values, which are 0 when called from the constructor.
		try {
			JSONObject jObj = new JSONObject(json);
			onTime = jObj.getInt("onTime");
			offTime = jObj.getDouble("offTime");
			reps = jObj.getInt("reps");
			count = jObj.getInt("count");
			interval = jObj.getDouble("interval");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override 
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("onTime", getOnTime());
			json.put("offTime", getOffTime());
			json.put("reps", getReps());
			json.put("count", getCount());
			json.put("interval", getInterval());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	/**
	 * Example: onTime 200, offTime 0.5, reps 2, count 2 and interval 1 give 0, 200, 500, 200,
	 * 1500, 200, 500, 200, 1500. With count 0 the result is just 0; reps must be at least 1
	 * whenever count is positive, or the set at index -1 throws.
	 */
	public long[] getVibratorPattern() {
		List<Long> vibratorPatternList  =	new ArrayList<Long>();
		// The number of things to do is the count value times the reps
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < reps; j++) {
			    vibratorPatternList.add((long)onTime);
			    vibratorPatternList.add((long) (offTime * 1000));
			}
		    // The last pause of each count also includes the interval
		    vibratorPatternList.set(vibratorPatternList.size() - 1, (long) ((offTime + interval) * 1000));
	    }
		
		// Index 0 is the delay before the first vibration, so the list is shifted by one place.
		long vibratorPattern[] = new long[vibratorPatternList.size()+1];
	    vibratorPattern[0] = 0L;
	    for (int i=1; i < vibratorPatternList.size()+1; i++) {
	        Log.i("arousalsetting", "" + String.valueOf(vibratorPatternList.get(i-1)));
	  		vibratorPattern[i] = vibratorPatternList.get(i-1);
	  	}

	  	return vibratorPattern;
	}
	
	public int getOnTime() {
		return onTime;
	}
	
	/**
	 * Each step method guards only the direction it moves, so a loaded value outside the range is
	 * not pulled back into it.
	 */
	public void incrementOnTime() {
		if (onTime < 2550)
			onTime++;
	}
	
	public void decrementOnTime() {
		if (onTime > 1)
			onTime--;
	}
	
	public void incrementOffTime() {
		if (offTime < 127)
			offTime += 0.5;
	}
	
	public void decrementOffTime() {
		if (offTime > 0.5)
			offTime -= 0.5;
	}
	
	public void incrementReps() {
		if (reps < 255)
			reps++;
	}
	
	public void decrementReps() {
		if (reps > 1)
			reps--;
	}
	
	public void incrementCount() {
		count++;
	}
	
	public void decrementCount() {
		if (count > 1)
			count--;
	}
	
	public void incrementInterval() {
		interval += 0.5;
	}
	
	public void decrementInterval() {
		if (interval > 0.5)
			interval -= 0.5;
	}

	public double getOffTime() {
		return offTime;
	}

	public int getReps() {
		return reps;
	}

	public int getCount() {
		return count;
	}

	public double getInterval() {
		return interval;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in the Parcel constructor.
		dest.writeString(getDescription());
		dest.writeInt(getOnTime());
		dest.writeDouble(getOffTime());
		dest.writeInt(getReps());
		dest.writeInt(getCount());
		dest.writeDouble(getInterval());

	}


	public static final Parcelable.Creator<ArousalSetting> CREATOR
	= new Parcelable.Creator<ArousalSetting>() {
		@Override
		public ArousalSetting createFromParcel(Parcel in) {
			return new ArousalSetting(in);
		}

		@Override
		public ArousalSetting[] newArray(int size) {
			return new ArousalSetting[size];
		}
	};

	private ArousalSetting(Parcel in) {
		setDescription(in.readString());
		onTime = in.readInt();
		offTime = in.readDouble();
		reps = in.readInt();
		count = in.readInt();
		interval = in.readDouble();
	}
}
