/*
 * One site of an organization, with its id, its name and the list of its zones.
 */
package com.pelrilin.android.iportal.json;

import java.util.List;

public class SiteObject {
	public String id;
	public String name;
	public List<ZoneObject> zones;
}
