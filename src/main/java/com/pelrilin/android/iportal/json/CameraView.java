/*
 * Named view owned by a user id that lists the Camera entries it shows and carries a selected
 * flag.
 */
package com.pelrilin.android.iportal.json;

import java.util.List;

public class CameraView {
  public String id;
  public String name;
  public String user_id;
  public List<Camera> cameras; // component cameras
  public boolean selected;
}
