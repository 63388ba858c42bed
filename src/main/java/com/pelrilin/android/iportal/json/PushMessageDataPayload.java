/*
 * A subset of the PushMessageData fields, without the ids or acknowledgement details; its cameras
 * list starts null.
 */
package com.pelrilin.android.iportal.json;

import java.util.List;

public class PushMessageDataPayload {
	public String message;
	public int type;
	public String subject;
	public List<PushDataCamera> cameras;
	public int ack_required;
	public String created;
}
