/*
 * State of one relay: index, module, portal host, camera id, state and connected flags, and a
 * count of failed connections.
 */
package com.pelrilin.android.iportal.json;

public class Relay {
	  public int     idx;	//index
	  public String	 moduleID;
	  public String  portalHostName;
	  public String  name;
	  public String  cameraID;
	  public boolean state;
	  public boolean connected;
	  public int	 failedConnections;

}
