/*
 * Converts between geographic points and view pixels using the MapView's current center and zoom.
 * The view's top-left corner is the center's world-pixel position minus half the view size.
 * toScreenPoint and fromScreen are inverses around that origin. toScreenPointOffset returns raw
 * world pixels at a given zoom, which MapViewPosition uses to measure center shifts.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.engine.geo.model.Viewport;
import com.fenrovia.engine.core.util.CoordinateConverter;

class ViewProjection implements Projector {
	private final MapView mapView;

	ViewProjection(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public Point toScreenPoint(GeoPoint geoPoint, Point reuse) {

		// Before the view has a size there is no origin, so null is returned.
		if (this.mapView.getWidth() <= 0 || this.mapView.getHeight() <= 0) {
			return null;
		}

		Viewport mapPosition = this.mapView.getMapViewPosition().getMapPosition();
		GeoPoint center = mapPosition.center;

		double pixelX = CoordinateConverter.longitudeToX(center.longitude,
				mapPosition.zoomLevel);
		double pixelY = CoordinateConverter.latitudeToY(center.latitude,
				mapPosition.zoomLevel);

		// A center at world (5000, 3000) on a 1080x1920 view gives origin (4460, 2040), so world
		// (4500, 2100) lands at screen (40, 60).
		pixelX -= this.mapView.getWidth() >> 1;
		pixelY -= this.mapView.getHeight() >> 1;

		// When a reuse point is given, it is filled in and returned, so no new Point is allocated.
		if (reuse == null) {
			reuse = new Point((int) (CoordinateConverter.longitudeToX(geoPoint.longitude,
					mapPosition.zoomLevel) - pixelX),
					(int) (CoordinateConverter.latitudeToY(geoPoint.latitude,
							mapPosition.zoomLevel) - pixelY));
		} else {
			reuse.x = (int) (CoordinateConverter.longitudeToX(geoPoint.longitude,
					mapPosition.zoomLevel) - pixelX);
			reuse.y = (int) (CoordinateConverter.latitudeToY(geoPoint.latitude,
					mapPosition.zoomLevel) - pixelY);
		}

		return reuse;
	}

	@Override
	public GeoPoint fromScreen(int x, int y) {
		if (this.mapView.getWidth() <= 0 || this.mapView.getHeight() <= 0) {
			return null;
		}

		Viewport mapPosition = this.mapView.getMapViewPosition().getMapPosition();

		GeoPoint center = mapPosition.center;

		double pixelX = CoordinateConverter.longitudeToX(center.longitude,
				mapPosition.zoomLevel);
		double pixelY = CoordinateConverter.latitudeToY(center.latitude,
				mapPosition.zoomLevel);
		pixelX -= this.mapView.getWidth() >> 1;
		pixelY -= this.mapView.getHeight() >> 1;

		// If the conversion throws, the point (0, 0) is returned instead.
		GeoPoint p = new GeoPoint(0, 0);
		try {
			p = new GeoPoint(CoordinateConverter.yToLatitude(pixelY + y,
					mapPosition.zoomLevel),
					CoordinateConverter.xToLongitude(pixelX + x,
							mapPosition.zoomLevel));
		} catch (Exception ex) {

		}

		return p;

	}

	@Override
	public Point toScreenPointOffset(GeoPoint geoPoint, Point reuse, byte zoomLevel) {
		// There is no view offset and no size check, so results are absolute world pixels at the
		// given zoom.
		if (reuse == null) {
			reuse = new Point(
					(int) CoordinateConverter.longitudeToX(geoPoint.longitude,
							zoomLevel),
					(int) CoordinateConverter.latitudeToY(geoPoint.latitude,
							zoomLevel));
		} else {
			reuse.x = (int) CoordinateConverter.longitudeToX(geoPoint.longitude,
					zoomLevel);
			reuse.y = (int) CoordinateConverter.latitudeToY(geoPoint.latitude,
					zoomLevel);
		}

		return reuse;
	}
}
