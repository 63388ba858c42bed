/*
 * Pairs a system string with its connected and authenticated flags, which are held in
 * SystemConnectionData.
 */
package com.pelrilin.android.iportal.json;

public class SystemConnection {
  public SystemConnectionData data;
  public String system;
}
