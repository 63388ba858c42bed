/*
 * Organization record with an org number and its sites, the top of the organization, site, zone
 * and device nesting.
 */
package com.pelrilin.android.iportal.json;

import java.util.List;

/**
 * Organization
 */
public class OrgObject {
	public String orgNumber;
	public List<SiteObject> sites;
}
