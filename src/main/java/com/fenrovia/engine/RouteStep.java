package com.fenrovia.engine;

/**
 * One step of a route, copying position and floor label from a map point at construction.
 */
public class RouteStep
{
  final NavigationController controller;
  public int index;
  public String label;
  public MapFeature route;
  public String name;
  public int type;
  public double x;
  public double y;

  RouteStep(NavigationController controller, MapPoint point, int index, int type, String name)
  {
    this.controller = controller;
    this.index = index;
    this.x = point.x;
    this.y = point.y;
    this.type = type;
    // The point's location must be non-null, or construction fails here.
    this.label = point.location.getLabel();
    this.name = name;
    this.route = point.location;
  }
}
