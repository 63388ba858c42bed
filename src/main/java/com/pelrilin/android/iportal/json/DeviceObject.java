/*
 * Data for one device in a ZoneObject: id, name, an alarm flag, vrm and vms strings, and
 * bought-time fields headed by a boolean flag.
 */
package com.pelrilin.android.iportal.json;

public class DeviceObject {

	public String id;
	public String name;
	public boolean alarmState;
	public String vrm;
	public String vms;
	
	public boolean hasBoughtTime;
	public String boughtTimeUser;
	public String boughtTimeTo;
	public String boughtTimeMessage;
}
