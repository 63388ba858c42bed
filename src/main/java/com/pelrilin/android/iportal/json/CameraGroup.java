/*
 * Data holder for a camera or group node, with the same string fields as CameraComponent plus a
 * selected flag, nesting through a children list of CameraGroup.
 */
package com.pelrilin.android.iportal.json;

import java.util.List;

public class CameraGroup 
{
	public String camera_id;
	public String ip_vrm;
	public String id;
	public String name;
	public String vlm_instance;
	public String camera_type;
	public String latitude;
	public String longitude;
	public List<CameraGroup> children;
	public String site_id;
	public String type;
	public String overlay_pos;
	public String description;
	public String ptz;
	public String ptz_control;
	public String line;
	public String mac;
	public String last_accessed;
	public String live_view;
	public String stream;
	public String recordings_view;
	public String relays_view;
	public String relays_toggle;
	public String trackid_vrm;
	public String user_id;
	/**
	 * Starts false and is the only field besides children that is not a string.
	 */
	public boolean selected;
}
