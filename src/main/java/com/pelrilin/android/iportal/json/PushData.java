/*
 * Wraps one PushMessage, which in turn holds the list of message entries.
 */
package com.pelrilin.android.iportal.json;

public class PushData {
  
	public PushMessage pushmessage;
}
