/*
 * One zone inside a site, with ids, a schedule name, an alarm state, the nDeviceTot and
 * nDeviceAlarmStateOn counts, and its list of devices.
 */
package com.pelrilin.android.iportal.json;

import android.widget.TextView;

import java.util.List;

/**
 * Zone
 */
public class ZoneObject {

	public String orgNumber;
	public String objectId;
	public String zoneId;
	public String scheduleName;
	public String name;
	public int alarmState;
	public boolean isWaiting;
	public boolean writePermHint;
	public int nDeviceTot;
	public int nDeviceAlarmStateOn;
	/**
	 * Holds an Android TextView, unlike the other fields, which are plain values or lists.
	 */
	public TextView descriptionText;
	public List<DeviceObject> devices;	
}
