/*
 * Returns a new PortalControl when version is "1" and null for any other string; a null version
 * throws NullPointerException at compareTo.
 */
package com.pelrilin.android.portal.rest;

import com.pelrilin.android.iportal.rest.IPortalControl;

public class PortalFactory {
	
	public static IPortalControl getControl(String version) {
		if (version.compareTo("1") == 0)
			return new PortalControl();
		return null;
	}
}
