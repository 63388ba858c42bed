package com.pelrilin.android.application.cameraportal;

public final class Manifest {
 
  /**
   * Permission name for cloud-to-device messages. It must match the permission declared in the app
   * manifest.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.pelrilin.android.application.cameraportal.permission.C2D_MESSAGE";
  }
}
