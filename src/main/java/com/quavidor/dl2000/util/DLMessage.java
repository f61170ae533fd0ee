/*
 * Plain message record with public string fields for sender, sender id, action, date, comment and
 * two parameters; the no-argument constructor leaves every field an empty string.
 */
package com.quavidor.dl2000.util;

public class DLMessage {
	public String sender 		= "";
	public String sender_id 	= "";
	public String action 		= "";
	public String date     		= "";
	public String comment      	= "";
	public String param			= "";
	public String param2		= "";
	
	/**
	 * Arguments are stored as given, so a null argument replaces the empty-string default.
	 */
	public DLMessage(String sender, String senderId, String action, String date, String comment, String param, String param2)
	{
		this.sender    = sender;
		sender_id      = senderId;
		this.action    = action;
		this.date      = date;
		this.comment   = comment;
		this.param     = param;
		this.param2    = param2;
	}
	
	public DLMessage()
	{
		
	}

}
