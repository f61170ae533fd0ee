/*
 * Holds a start time, an end time and a dim-LED-on-battery flag. Only the flag goes through JSON;
 * the two times are set through their setters and travel with the description through a Parcel.
 */
package com.quavidor.dl2000.db;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChronovaultSetting extends Setting {
    
    private long startTime;
    private long endTime;
    private boolean dimLedOnBattery;
	
	public ChronovaultSetting(String description, String json) {
		setDescription(description);
		parseJson(json);
	}
    
    public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setStartTime(long startTimeValue) {
		this.startTime = startTimeValue;
	}

	public void setEndTime(long endTimeValue) {
		this.endTime = endTimeValue;		
	}
	
	@Override 
	protected void parseJson(String json) {
		try {
			JSONObject jObj = new JSONObject(json);
			// A missing or non-boolean key leaves the flag unchanged, which is false when called
			// from the constructor.
			dimLedOnBattery = jObj.getBoolean("dimLedOnBattery");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override 
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("dimLedOnBattery", dimLedOnBattery);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor reads: description, start, end, then the flag.
		dest.writeString(getDescription());
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		// The flag is stored as byte 1 or 0; reading treats any nonzero byte as true.
		dest.writeByte((byte) (dimLedOnBattery ? 1 : 0));
	}

	public static final Parcelable.Creator<ChronovaultSetting> CREATOR
	= new Parcelable.Creator<ChronovaultSetting>() {
		@Override
		public ChronovaultSetting createFromParcel(Parcel in) {
			return new ChronovaultSetting(in);
		}

		@Override
		public ChronovaultSetting[] newArray(int size) {
			return new ChronovaultSetting[size];
		}
	};

	private ChronovaultSetting(Parcel in) {
		setDescription(in.readString());
		startTime = in.readLong();
		endTime = in.readLong();
		dimLedOnBattery = in.readByte() != 0;
	}

}
