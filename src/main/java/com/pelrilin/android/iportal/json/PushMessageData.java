/*
 * One push message entry, with ids, a numeric type, subject and text, the cameras it names, and
 * acknowledgement and time fields.
 */
package com.pelrilin.android.iportal.json;

import java.util.ArrayList;
import java.util.List;

public class PushMessageData {
	public String id;
	public String device_id;
	public String user_id;
	
	public int type;
	public String subject;
	public String message;

	public List<PushDataCamera> cameras;
	public int ack_required;
	public String user_ack;
	public String time_ack;
	public String time_received;
	public String created;
	
	/**
	 * Starts cameras as an empty list, so a newly built entry can be iterated or added to without
	 * a null check.
	 */
	public PushMessageData()
	{
		cameras=new ArrayList<PushDataCamera>();
	}
}
