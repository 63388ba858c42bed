/*
 * Wraps a single Status object, which carries only an authenticated flag.
 */
package com.pelrilin.android.iportal.json;

public class PortalStatus {
  public Status status;
}
