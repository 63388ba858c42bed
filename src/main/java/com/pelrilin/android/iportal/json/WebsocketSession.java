/*
 * Holds a session id and the user id that goes with it.
 */
package com.pelrilin.android.iportal.json;

public class WebsocketSession {
  public String id;
  public String user_id;
}
