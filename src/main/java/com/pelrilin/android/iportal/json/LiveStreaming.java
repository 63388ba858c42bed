/*
 * Holds a live stream's url and session ids together with the CameraGroup it streams.
 */
package com.pelrilin.android.iportal.json;

public class LiveStreaming {
  public CameraGroup camera;

	public String user_id;
	public String username;
	public String streaming_id;
	public String relaysession;
	public String url;
}
