/*
 * Copies a RawNode's encoded coordinates, decoded latitude and longitude, and link into a node
 * tied to a FloorMap. RoutePlanner.findPath resets and then fills the cost, previous, queued and
 * settled fields while it walks the neighbors lists.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class PlannerNode {
  final int index;
  final double longitude;
  final FloorMap floor;
  final double latitude;
  private final double latitudeValue;
  private final double longitudeValue;
  MapFeature link = null;

  /** Internal mark set by the search routines. */
  boolean settled = false;

  /**
   * -1 marks a node the search has not reached yet.
   */
  int cost = -1;

  /** Internal mark set by the search routines. */
  boolean queued = false;

  public List neighbors = new ArrayList();
  PlannerNode previous = null;

  public PlannerNode(RawNode n, FloorMap p) {
    index = n.index;
    longitude = n.longitude;
    latitude = n.latitude;
    latitudeValue = n.getLatitude();
    longitudeValue = n.getLongitude();
    floor = p;
    link = n.link;
  }

  public double getLatitude() {
    return latitudeValue;
  }

  public double getLongitude() {
    return longitudeValue;
  }
}
