package com.velledex.core;

/** Defines a class to hold the Latitude and Longitude value */
public final class LatLng {
  /**
   * The -1 defaults are always replaced by the constructor.
   */
  public double latitude = -1;
  public double longitude = -1;

  public LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
