/*
 * Connected and authenticated flags for one system, held inside SystemConnection.
 */
package com.pelrilin.android.iportal.json;

public class SystemConnectionData {
  public boolean connected;
  public boolean authenticated; 
}
