/*
 * Keeps one marker per map feature across all floors and copies only those on the floor being
 * browsed into an overlay list registered with the FloorMapView. putMarker adds a feature's icon
 * or replaces it, then refreshOverlay rebuilds the visible list. getMarkersAt hit-tests the same
 * floor's markers against a tap.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.engine.overlay.IconOverlay;
import com.fenrovia.engine.overlay.OverlayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MarkerManager {
	/**
	 * Holds RouteOverlayItem entries for every floor; dynamicOverlay is rebuilt from this list.
	 */
	private List markers;
	final FloorMapView mapView;
	OverlayList dynamicOverlay;

	MarkerManager(FloorMapView mapView) {
		markers = new ArrayList();
		dynamicOverlay = new OverlayList();
		this.mapView = mapView;
		this.mapView.getDynamicOverlays().add(dynamicOverlay);
	}

	public List getMarkersAt(int pointX, int pointY) {
		// offsets relative to the view center
		int dx = pointX - mapView.getWidth() / 2;
		int dy = pointY - mapView.getHeight() / 2;

		// For example, a tap at (600, 1000) on a 1080x1920 view gives dx 60 and dy 40.
		List result = new ArrayList();

		Iterator iterator = markers.iterator();
		for (; iterator.hasNext();) {
			RouteOverlayItem item = (RouteOverlayItem) iterator.next();

			// Markers on other floors, or with no floor label, are never hit.
			if (item.node.getLabel() == null || !item.node.getLabel().equals(this.mapView.getCurrentBrowseFloorName())) {
				continue;
			}

			boolean hit = item.item.hitTest(dx, dy);
			if (hit && item.node != null) {
				result.add(item.node);
			}

		}

		return result;
	}

	public void clearMarkers() {
		markers.clear();
		dynamicOverlay.getItems().clear();
		mapView.invalidate();
	}

	public void putMarker(MapFeature feature, Drawable resource) {
		if (feature == null || resource == null) {
			return;
		}
		IconOverlay item = new IconOverlay(new GeoPoint(feature.getCenterY(), feature.getCenterX()), resource);

		Iterator iterator = markers.iterator();
		boolean found = false;
		for (; iterator.hasNext();) {
			RouteOverlayItem rOverlay = (RouteOverlayItem) iterator.next();
			// Matching is by identity, so each feature object keeps a single entry and only its
			// icon changes.
			if (rOverlay.node == feature) {
				rOverlay.item = item;
				found = true;
				break;
			}
		}

		if (found == false) {
			markers.add(new RouteOverlayItem(feature, item));
		}
		this.refreshOverlay();

	}

	void refreshOverlay() {
		List items = dynamicOverlay.getItems();
		items.clear();
		String browseFloor = this.mapView.getCurrentBrowseFloorName();
		// With no browsed floor, the visible list is left empty.
		if (browseFloor == null) {
			return;
		}

		Iterator iterator = markers.iterator();
		for (; iterator.hasNext();) {
			RouteOverlayItem item = (RouteOverlayItem) iterator.next();
			if (item.node.getLabel() != null && item.node.getLabel().equals(browseFloor)) {
				items.add(item.item);
			}
		}
		this.mapView.invalidate();
	}
}
