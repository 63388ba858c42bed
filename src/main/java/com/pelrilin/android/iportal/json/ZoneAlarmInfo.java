/*
 * Pairs a session id with an OrgObject tree of sites, zones and devices.
 */
package com.pelrilin.android.iportal.json;

public class ZoneAlarmInfo {
	public String sessionid;
	public OrgObject data;
}
