package com.fenrovia.engine;

import java.util.List;

/**
 * Output of one tracking pass; searchRadius 3000 means no usable match.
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
}
