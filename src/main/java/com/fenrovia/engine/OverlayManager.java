/*
 * Keeps the route overlay items placed on the floor map and mirrors those on the floor being
 * browsed into an overlay list that the constructor registers with the map view. addItemAt acts
 * only while addMode is set: it turns a screen position into a one-point MapFeature with a marker,
 * stores it, rebuilds the overlay, notifies addListener and clears addMode. Each enabling of
 * addMode therefore adds at most one item.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.engine.overlay.IconOverlay;
import com.fenrovia.engine.overlay.OverlayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OverlayManager
{
  Drawable highlightIcon;
  OnItemAddListener addListener = null;
  boolean addMode = false;
  OnItemTapListener tapListener = null;
  final FloorMapView mapView;
  OverlayList overlay = new OverlayList();
  private List<RouteOverlayItem> items = new ArrayList();

  OverlayManager(FloorMapView mapView)
  {
    this.mapView = mapView;
    mapView.getDynamicOverlays().add(this.overlay);
  }

  RouteOverlayItem findItemAt(int x, int y)
  {
    // screen coordinates relative to the view center
    int offsetX = x - this.mapView.getWidth() / 2;
    int offsetY = y - this.mapView.getHeight() / 2;
    // Returns the first stored item in insertion order whose marker hit-tests at the offset, or
    // null; items on every floor are tested.
    Iterator iterator = this.items.iterator();
    RouteOverlayItem item;
    while (iterator.hasNext())
    {
      item = (RouteOverlayItem)iterator.next();
      if (item.item.hitTest(offsetX, offsetY))
        return item;
    }
    return null;
  }

  public void refreshOverlay()
  {
    List visibleItems = this.overlay.getItems();
    // The list is rebuilt from scratch, keeping only items whose node label equals the browsed
    // floor name, so unlabelled items never show.
    visibleItems.clear();
    String floorName = this.mapView.getCurrentBrowseFloorName();
    for (RouteOverlayItem item : this.items)
    {
      if ((item.node.getLabel() != null) && (item.node.getLabel().equals(floorName)))
        visibleItems.add(item.item);
    }
    this.mapView.invalidate();
  }

  void addItemAt(int x, int y, MapManager mapManager)
  {
    if (this.addMode)
    {
      MapFeature feature = new MapFeature();
      GeoPoint point = this.mapView.getProjection().fromScreen(x, y);
      feature.selectLabel(mapManager, this.mapView.getCurrentBrowseFloorName());
      ArrayList points = new ArrayList();
      points.add(new MapPoint(point.latitude, point.longitude));
      feature.setPoints(points);
      IconOverlay marker = new IconOverlay(new GeoPoint(feature.getCenterY(), feature.getCenterX()), this.highlightIcon);
      RouteOverlayItem item = new RouteOverlayItem(feature, marker);
      this.items.add(item);
      refreshOverlay();
      if (this.addListener != null)
        this.addListener.onItemAdded(item);
      this.addMode = false;
    }
  }
}
