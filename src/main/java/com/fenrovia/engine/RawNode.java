package com.fenrovia.engine;

import com.fenrovia.engine.core.util.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Graph node holding encoded coordinates and references to its
 * neighbouring nodes.
 */
class RawNode {
  /**
   * Holds the value encoded by CoordinateConverter at level 22, not degrees; use getLatitude for
   * degrees.
   */
  final double latitude;
  MapFeature link = null;
  RawNode previous = null;
  int cost = -1;
  final double longitude;
  public final int index;

  boolean queued = false;

  boolean settled = false;

  /**
   * Adjacent nodes of the graph; the list is raw and callers cast its elements.
   */
  public List neighbors = new ArrayList();

  public RawNode(int idx, double latDeg, double lonDeg) {
    index = idx;
    // Callers pass the longitude first (FloorMap reads lon, lat), and every reader takes
    // getLatitude() as the x value, so the first value is encoded as a longitude.
    longitude = CoordinateConverter.latitudeToY(lonDeg, (byte) 22);
    latitude = CoordinateConverter.longitudeToX(latDeg, (byte) 22);
  }

  /**
   * Decodes with the same level 22 used in the constructor; the two must stay in step.
   */
  public double getLatitude() {
    return CoordinateConverter.xToLongitude(latitude, (byte) 22);
  }

  public double getLongitude() {
    return CoordinateConverter.yToLatitude(longitude, (byte) 22);
  }
}
