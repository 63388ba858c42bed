/*
 * Wraps the list of CameraView objects in a single cameraviews field.
 */
package com.pelrilin.android.iportal.json;

import java.util.List;

public class CameraViews {
  public List<CameraView> cameraviews;
}
