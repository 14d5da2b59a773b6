/*
 * Holds a map feature's display attributes, its outline points and an anchor position derived from
 * them. In setPoints, an outline whose first and last points differ is an open line anchored at
 * its last point. Otherwise the points are projected to pixels at zoom level 22, computeCentroid
 * finds their polygon centroid, and that centroid is converted back to latitude and longitude as
 * the anchor. compareTo orders features by priority.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.engine.core.util.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class Feature
  implements Comparable
{
  /**
   * Longitude (X) and latitude (Y) of the anchor; only setPoints assigns them.
   */
  private double anchorX;
  private double anchorY;
  private boolean closed = true;
  boolean showRegion = true;
  String chineseS = null;
  public Drawable icon = null;
  String subtype = null;
  String type = null;
  byte kind = 0;
  double errorDistance = 0.0D;
  boolean navi = false;
  String chineseT = null;
  boolean trilateration = false;
  String english = null;
  boolean showLabel = false;
  private Style style = new Style();
  private List<GeoPoint> points = new ArrayList();
  String title;
  String url = null;
  String japanese = null;
  int priority = 0;
  boolean iconCentered = true;
  byte rank = 0;
  int selfId = Integer.MAX_VALUE;
  List gotoIds = new ArrayList();

  /**
   * Higher priority compares as greater, but the result is never 0, so equal priorities give -1.
   */
  public int compareByRank(Feature other)
  {
    return this.priority > other.priority ? 1 : -1;
  }

  public int compareTo(Object object)
  {
    return compareByRank((Feature)object);
  }

  // centroid of the closed polygon given by the vertices
  public Vertex2D computeCentroid(Vertex2D[] vertices)
  {
    // Shoelace sums over consecutive pairs; area ends as twice the signed area, hence the 3*area
    // divisor. For the unit square (0,0),(1,0),(1,1),(0,1),(0,0): area 2, sumX 3, sumY 3, centroid
    // (0.5, 0.5). Zero area gives NaN or infinite coordinates.
    int i = 0;
    double sumX = 0.0D;
    double sumY = 0.0D;
    double area = 0.0D;
    while (i < vertices.length - 1)
    {
      double cross = -(vertices[i].y * vertices[i + 1].x - vertices[i].x * vertices[i + 1].y);
      sumX = (vertices[i].x + vertices[i + 1].x) * cross + sumX;
      sumY += (vertices[i].y + vertices[i + 1].y) * cross;
      i++;
      area += cross;
    }
    return new Vertex2D(this, sumX / (3.0D * area), sumY / (3.0D * area));
  }

  public double getAnchorX()
  {
    return this.anchorX;
  }

  public double getAnchorY()
  {
    return this.anchorY;
  }

  List<GeoPoint> getPoints()
  {
    return this.points;
  }

  Style getStyle()
  {
    return this.style;
  }

  public String getTitle()
  {
    return new String(this.title);
  }

  public boolean isClosed()
  {
    return this.closed;
  }

  void setPoints(List<GeoPoint> points)
  {
    this.points = points;
    if (points != null && points.size() > 1)
    {
      GeoPoint first = points.get(0);
      GeoPoint last = points.get(points.size() - 1);
      if (first.compareByCoordinates(last) != 0)
      {
        // an open line is anchored at its last point
        this.closed = false;
        this.anchorY = last.latitude;
        this.anchorX = last.longitude;
        return;
      }
      this.closed = true;
    }
    // The extra slot repeats the first vertex to close the ring; for an already closed outline
    // that edge has zero length and adds nothing.
    Vertex2D[] vertices = new Vertex2D[points.size() + 1];
    Vertex2D origin = null;
    int i = 0;
    for (GeoPoint point : points)
    {
      // Offsets from the first point at zoom 22 keep the products small; Vertex2D.x holds the Y
      // offset and y the X offset, and the conversion back keeps that swap.
      double pixelY = CoordinateConverter.latitudeToY(point.latitude, (byte)22);
      double pixelX = CoordinateConverter.longitudeToX(point.longitude, (byte)22);
      double[] coordinates = { pixelY, pixelX };
      if (i == 0)
        origin = new Vertex2D(this, pixelY, pixelX);
      Vertex2D vertex = new Vertex2D(this, coordinates[0] - origin.x, coordinates[1] - origin.y);
      if (i == 0)
        vertices[points.size()] = vertex;
      vertices[i] = vertex;
      i++;
    }
    Vertex2D centroid = computeCentroid(vertices);
    try
    {
      double latitude = CoordinateConverter.yToLatitude(centroid.x + origin.x, (byte)22);
      double offsetY = centroid.y;
      this.anchorX = CoordinateConverter.xToLongitude(origin.y + offsetY, (byte)22);
      this.anchorY = latitude;
    }
    catch (IllegalArgumentException e)
    {
      // When converting the centroid back throws, the anchor falls back to the last point.
      GeoPoint last = points.get(points.size() - 1);
      this.anchorY = last.latitude;
      this.anchorX = last.longitude;
    }
  }

  void setStyle(Style style)
  {
    this.style = style;
  }
}
