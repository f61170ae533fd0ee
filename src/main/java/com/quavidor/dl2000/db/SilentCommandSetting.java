/*
 * Describes a vibration command from a title and a pattern of '0' and '1' characters, where the
 * tempo gives the milliseconds each character lasts. Only title and pattern go to and from JSON;
 * description and tempo are passed in separately and travel with the object through Parcels.
 * getVibratorPattern turns the pattern into the alternating off/on millisecond array used by
 * Android's vibrator. Its own description field replaces the base class's.
 */
package com.quavidor.dl2000.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SilentCommandSetting extends Setting {
	private String mPattern;
	private String mTitle;
	private int mTempo; // in milliseconds
	private String mSettingDescription;
	
	public SilentCommandSetting(String settingDescription, String settingData, int tempo) {
		mSettingDescription = settingDescription;
		mTempo = tempo;
		
		// Malformed JSON leaves title and pattern null; the error is only printed.
		parseJson(settingData);
	}
	
	@Override
	protected void parseJson(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			mTitle = json.getString("title");
			mPattern = json.getString("pattern");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("title", getTitle());
			json.put("pattern", getPattern());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/*
	 * The vibration API wants an array of milisecond times.
	 * 
	 * This function accepts (0/1)+ in mPattern and cycles that through
	 * a given a tempo and returns alternating silence/vibration times,
	 * led by a 0 delay.
	 * 
	 */
	public long[] getVibratorPattern() {
		// ptn gets one entry per run of equal characters, alternating vibration and silence;
		// count-1 is the run being extended and stack is its length so far. An empty pattern
		// throws at charAt(0).
		List<Long> ptn = new ArrayList<Long>();
		int count = 0;
		long stack = 0;
		char last = 0;
		
		// a leading silence needs an empty vibration before it
		if (last == 0 && mPattern.charAt(0) == '0') {
			// This zero entry keeps vibrations at even positions, e.g. "01" at tempo 100 gives [0,
			// 100, 100].
			ptn.add((long) 0);
			count++;
		}
		
		for (int i = 0; i < mPattern.length(); i++) {
			// A '1' after a '1' lengthens the current vibration by one tempo; otherwise it opens a
			// new vibration of one tempo.
			if (mPattern.charAt(i) == '1') {
				if (last == '1') {
					stack += mTempo;
					ptn.set(count-1, stack);
				} else {
					stack = mTempo;
					ptn.add(stack);
					count++;
				}
			} else if (last == '0') {
				stack += mTempo;
				ptn.set(count-1, stack);
			} else {
				stack = mTempo;
				ptn.add(stack);
				count++;
			}
			last = mPattern.charAt(i);
		}
		// now turn List into array
		long[] ret = new long[ptn.size()+1];
		ret[0] = 0;
		for (int i = 1; i < ptn.size()+1; i++) {
			Log.i("setting", "" + String.valueOf(ptn.get(i-1)));
			
			ret[i] = ptn.get(i-1);
		}
		return ret;
	}
	
	public String getPattern() {
		return mPattern;
	}
	
	public void setPattern(String pattern) {
		mPattern = pattern;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	@Override
	public String getDescription() {
		// Description lives in mSettingDescription, so the constructors and Parcel code use this
		// field rather than the base one.
		return mSettingDescription;
	}
	
	@Override
	public void setDescription(String desc) {
		mSettingDescription = desc;
	}
	
	public void setTempo(int tempo) {
		mTempo = tempo;
	}
	
	public int getTempo() {
		return mTempo;
	}
	
	public static final Parcelable.Creator<SilentCommandSetting> CREATOR = new Parcelable.Creator<SilentCommandSetting>() {
		public SilentCommandSetting createFromParcel(Parcel in) {
			return new SilentCommandSetting(in); 
		}
	
		public SilentCommandSetting[] newArray(int size) {
			return new SilentCommandSetting[size];
		}
	};

	// Parcelling part
	
	private SilentCommandSetting(Parcel in) {
	    // Read order must follow writeToParcel: description, title, pattern, tempo.
	    setDescription(in.readString());
	    setTitle(in.readString());
	    setPattern(in.readString());
	    setTempo(in.readInt());
	}
	
	@Override
	public int describeContents() {
	    return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(getDescription());
	    dest.writeString(getTitle());
	    dest.writeString(getPattern());
	    dest.writeInt(getTempo());
	}
}
