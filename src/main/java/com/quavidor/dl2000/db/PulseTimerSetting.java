/*
 * Holds a pulse level, an activation count and an interval, read from a JSON string with those
 * three integer keys and written back by toJson. The step methods keep activations between 1 and
 * 255 and interval at least 1, but only when a value starts in range; parsed values are not
 * clamped. Instances also travel through Android Parcels, where writeToParcel and the private
 * Parcel constructor must use the same order: description, then the three ints.
 */
package com.quavidor.dl2000.db;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PulseTimerSetting extends Setting {
	private int pulseLevel;
	private int activations;
	private int interval;
	
	public PulseTimerSetting(String description, String data) {
		setDescription(description);
		
		// On malformed JSON or a missing key the exception is only printed; keys read before the
		// failure keep their values and the rest stay 0.
		parseJson(data);
	}
	
	
	@Override
	protected void parseJson(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			pulseLevel = json.getInt("pulseLevel");
			activations = json.getInt("activations");
			interval = json.getInt("interval");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public String toJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("pulseLevel", pulseLevel);
			json.put("activations", activations);
			json.put("interval", interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	public void setPulseLevel(int level) {
		pulseLevel = level;
	}
	
	public int getPulseLevel() {
		return pulseLevel;
	}
	
	public void incrementActivations() {
		// Caps at 255, so 255 stays 255; a parsed value above 255 is left unchanged.
		if (activations < 255) {
			activations++;
		}
	}
	
	public void decrementActivations() {
		// Floor of 1: 2 becomes 1 and 1 stays 1, while a parsed 0 stays 0.
		if (activations > 1) {
			activations--;
		}
	}
	
	public void incrementInterval() {
		interval++; // no ceiling
	}
	
	public void decrementInterval() {
		if (interval > 1) {
			interval--;
		}
	}
	
	public int getActivations() {
		return activations;
	}
	
	public int getInterval() {
		return interval;
	}
	
	
	
	/**
	 * Android rebuilds instances through this field, which uses the private Parcel constructor.
	 */
	public static final Parcelable.Creator<PulseTimerSetting> CREATOR = new Parcelable.Creator<PulseTimerSetting>() {
		public PulseTimerSetting createFromParcel(Parcel in) {
			return new PulseTimerSetting(in); 
		}
	
		public PulseTimerSetting[] newArray(int size) {
			return new PulseTimerSetting[size];
		}
	};

	// Parcelling part
	
	private PulseTimerSetting(Parcel in) {
	    // Read order must mirror writeToParcel exactly, or the fields get each other's values.
	    setDescription(in.readString());
		pulseLevel = in.readInt();
		activations = in.readInt();
		interval = in.readInt();
	}
	
	@Override
	public int describeContents() {
	    return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(getDescription());
	    dest.writeInt(pulseLevel);
	    dest.writeInt(activations);
	    dest.writeInt(interval);
	}
}
