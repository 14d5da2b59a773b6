/*
 * One navigation step: its type, direction and name, plus the coordinates, location feature and
 * that feature's label copied from the MapPoint it is built from.
 */
package com.fenrovia.engine;

public class RouteStep
{
  final NavigationController controller;
  public int type;
  public String label;
  public MapFeature location;
  public String name;
  public int direction;
  public double x;
  public double y;

  RouteStep(NavigationController controller, MapPoint point, int type, int direction, String name)
  {
    this.controller = controller;
    this.type = type;
    this.x = point.x;
    this.y = point.y;
    this.direction = direction;
    this.label = point.location.getLabel();
    this.name = name;
    this.location = point.location;
  }
}
