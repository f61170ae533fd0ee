package com.quavidor.dl2000;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an assignment of a drill to a male
 * 
 * Contains the name of the drill and a list of sentences
 * 
 */
public class DrillAssignment {
	
	public String image_url;
	public String name;
	public String type;
	public int drill_id;
	public String creation_date;
	public int creator_id;
	public String creator_username;
	
	public List<DrillSentence> sentences;
	
	public int assignment_id;
	public int male_id;
	public String assigned_date;
	public String scheduling;
	public String report_email;
	public String report_sms;
	
	public String progress;
	
	/**
	 * Starts with an empty sentence list so callers can add to it without a null check.
	 */
	public DrillAssignment() {
		sentences = new ArrayList<DrillSentence>();
	}
	
}
