package com.fenrovia.engine;

import com.fenrovia.engine.util.geo.CoordinateConverter;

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
    longitude = CoordinateConverter.encodeLongitude(lonDeg, (byte) 22);
    latitude = CoordinateConverter.encodeLatitude(latDeg, (byte) 22);
  }

  /**
   * Decodes with the same level 22 used in the constructor; the two must stay in step.
   */
  public double getLatitude() {
    return CoordinateConverter.decodeLatitude(latitude, (byte) 22);
  }

  public double getLongitude() {
    return CoordinateConverter.decodeLongitude(longitude, (byte) 22);
  }
}
