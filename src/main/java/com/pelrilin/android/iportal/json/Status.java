/*
 * Carries a single authenticated flag and is wrapped by PortalStatus.
 */
package com.pelrilin.android.iportal.json;

public class Status {
  public boolean authenticated;
}
