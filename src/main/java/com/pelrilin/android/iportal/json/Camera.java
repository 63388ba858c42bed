/*
 * Holds one camera by its id; CameraView keeps a list of these.
 */
package com.pelrilin.android.iportal.json;

public class Camera {
  public String id;

  public Camera(String id) {
    super();
    this.id = id;
  }
}
