/*
 * Converts between screen pixel positions and geographic points; the forward methods take a
 * reusable Point and, optionally, a zoom level.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.geo.model.GeoPoint;

public abstract interface Projector
{
  public abstract GeoPoint fromScreen(int x, int y);

  public abstract Point toScreenPoint(GeoPoint geoPoint, Point reuse);

  public abstract Point toScreenPointOffset(GeoPoint geoPoint, Point reuse, byte zoomLevel);
}
