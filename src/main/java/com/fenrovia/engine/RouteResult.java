package com.fenrovia.engine;

import java.util.List;

/**
 * Output of one tracking pass; searchRadius 3000 means no usable match. Also the result of a
 * route plan, see the second constructor.
 */
public class RouteResult
{
  final RouteTracker tracker;
  public double distance;
  public boolean found;
  public MapFeature matchedRoute;
  public List pathPoints;
  public boolean offRoute;
  public PositionMatcher segment;
  public double searchRadius;
  public int state;
  public double targetX;
  public double targetY;

  public RouteResult(RouteTracker tracker)
  {
    this.tracker = tracker;
    this.targetX = 0.0D;
    this.targetY = 0.0D;
    this.matchedRoute = null;
    this.pathPoints = null;
    this.segment = null;
    this.distance = 0.0D;
    this.searchRadius = 0.0D;
    this.found = false;
    this.offRoute = false;
    this.state = 0;
  }

  /**
   * A route-plan result from MapManager.planRoute: the length in scaled units (metres when the
   * map scale is 1), with the path put into pathPoints by the caller. It belongs to no tracker.
   */
  public RouteResult(boolean found, int length)
  {
    this((RouteTracker) null);
    this.found = found;
    this.distance = length;
  }

  public int getTotalDistance()
  {
    return (int) this.distance;
  }

  /**
   * The planned path from start to destination as MapPoints, or null when none was found.
   */
  public List getPoints()
  {
    return this.pathPoints;
  }
}
