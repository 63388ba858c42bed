/*
 * Id and name of one camera referenced by a push message entry.
 */
package com.pelrilin.android.iportal.json;

public class PushDataCamera 
{
  
	public String id;
	public String name;
}
