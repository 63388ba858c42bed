/*
 * One timeline event with a type, a track id, an exported marker, and start, end and pre-alarm
 * times, each kept twice: as a plain field and as a LOCAL variant.
 */
package com.pelrilin.android.iportal.json;

public class TimeLineEvent {
	public String eventType;
	public String startTime;
	public String endTime;
	public String preAlarmTime;
	public String trackID;
	public String exported;
	
	public String startTimeLOCAL;
	public String endTimeLOCAL;
	public String preAlarmTimeLOCAL;
}
