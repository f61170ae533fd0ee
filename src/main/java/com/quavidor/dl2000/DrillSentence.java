/*
 * Holds one sentence's text, image URL and repetition count, and its repetitions done start at
 * zero.
 */
package com.quavidor.dl2000;

public class DrillSentence {

	public String text;
	public String image_url;
	public int reps;
	public int reps_done;
	
	public DrillSentence() {
		reps_done = 0;
	}
	
}
