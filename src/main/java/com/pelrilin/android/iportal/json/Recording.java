/*
 * Holds only the url of one recording.
 */
package com.pelrilin.android.iportal.json;

public class Recording {
  public String url;
}
