/*
 * Carries one multiple-choice question: its text, the answer strings and the index of the correct
 * answer in that array. It is Parcelable so it can pass between Android components, with
 * writeToParcel and the private Parcel constructor sharing the order question, answers, index.
 */
package com.quavidor.dl2000.db;

import android.os.Parcel;
import android.os.Parcelable;

public class SafetyTestData implements Parcelable {

	String mQuestion;
	String[] mAnswers;
	int mCorrectAnswerIndex;

	public SafetyTestData(String question, String[] answers, int correctAnswerIndex) {
		mQuestion = question;
		// The array reference is kept as given, so later changes by the caller show through
		// getAnswers.
		mAnswers = answers;
		mCorrectAnswerIndex = correctAnswerIndex;
	}

	public String getQuestion() {
		return mQuestion;
	}

	public String[] getAnswers() {
		return mAnswers;
	}

	public int getAnswerIndex() {
		return mCorrectAnswerIndex;
	}
	

	public static final Parcelable.Creator<SafetyTestData> CREATOR = new Parcelable.Creator<SafetyTestData>() {
		public SafetyTestData createFromParcel(Parcel in) {
			return new SafetyTestData(in); 
		}
	
		public SafetyTestData[] newArray(int size) {
			return new SafetyTestData[size];
		}
	};

	// Parcelling part
	
	private SafetyTestData(Parcel in) {
	    mQuestion = in.readString();
	    // createStringArray pairs with writeStringArray and builds a new array on the receiving
	    // side.
	    mAnswers = in.createStringArray();
	    mCorrectAnswerIndex = in.readInt();
	}
	
	@Override
	public int describeContents() {
	    return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(mQuestion);
	    dest.writeStringArray(mAnswers);
	    dest.writeInt(mCorrectAnswerIndex);
	}
}
