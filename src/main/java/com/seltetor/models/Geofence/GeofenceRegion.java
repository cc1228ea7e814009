/*
 * Holds one circular region as plain values. Gson writes and reads its fields by name, both for
 * storage in SharedPreferences and for the API log.
 */
package com.seltetor.models.Geofence;

/**
 * A circular club region. Master regions cover a whole club area; small regions lie inside them.
 */
public class GeofenceRegion
{
  /**
   * The field names are the JSON keys, so renaming one makes regions stored earlier read back with
   * that field at its default.
   */
  private int id;
  private boolean masterRegion;
  private double centerLatitude;
  private double centerLongitude;
  private float radius;

  public GeofenceRegion(int id, boolean masterRegion, double centerLatitude, double centerLongitude, float radius)
  {
    this.id = id;
    this.masterRegion = masterRegion;
    this.centerLatitude = centerLatitude;
    this.centerLongitude = centerLongitude;
    this.radius = radius;
  }

  public int getId() {
    return id;
  }

  public boolean isMasterRegion() {
    return masterRegion;
  }

  public double getCenterLatitude() {
    return centerLatitude;
  }

  public double getCenterLongitude() {
    return centerLongitude;
  }

  // Radius in meters
  public float getRadius() {
    return radius;
  }
}
