/*
 * Holds the map's center and zoom level and turns changes to them into overlay shifts and scales
 * on the owning MapView. A center change reports the world-pixel offset between the old and new
 * center to the overlay controller. A zoom change is clamped between the zoom controls' minimum
 * and the view's maximum, and the power-of-two scale factor is passed on. The bounding-box methods
 * convert a center to world pixels, extend it by half the view size in map pixels and convert back
 * to latitude and longitude. After construction, center and zoom are read and written only under
 * this object's lock.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.geo.model.BoundingBox;
import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.engine.geo.model.Viewport;
import com.fenrovia.engine.core.util.CoordinateConverter;
import com.fenrovia.engine.overlay.DisplayScale;

public class MapViewPosition {
	private final MapView mapView;
	private double latitude;
	private double longitude;
	private byte zoomLevel;

	MapViewPosition(MapView mapView) {
		this.mapView = mapView;
		latitude = 0;
		longitude = 0;
		zoomLevel = (byte) 0;
	}

	/**
	 * The old viewport is read before writing, so both centers are projected at the same old zoom.
	 * The controller gets old minus new in world pixels, so moving the center 10 px east gives
	 * onMapShifted(-10, 0).
	 */
	private void updateCenter(GeoPoint newCenter) {
		Viewport oldPos = getMapPosition();
		synchronized (this) {
			latitude = newCenter.latitude;
			longitude = newCenter.longitude;
		}
		Projector p = this.mapView.getProjection();
		Point oldCenter = p.toScreenPointOffset(oldPos.center, null, oldPos.zoomLevel);
		Point center = p.toScreenPointOffset(this.getCenter(), null, oldPos.zoomLevel);
		mapView.getOverlayController().onMapShifted(oldCenter.x - center.x, oldCenter.y - center.y);
	}

	/**
	 * The upper bound comes from the view and the lower bound from the zoom controls. With min 0
	 * and max 20, a request of 25 returns 20 and -3 returns 0.
	 */
	private byte clampZoom(byte zoom) {
		byte min = this.mapView.getMapZoomControls().getMinZoom();
		return (byte) Math.max(Math.min(zoom, this.mapView.getZoomLevelMax()), min);
	}

	/**
	 * The delta is added to the current level while the lock is held, so two concurrent zoom steps
	 * cannot start from the same level.
	 */
	private synchronized float scaleForZoomDelta(byte dz) {
		return applyZoom((byte) (this.zoomLevel + dz));
	}
	
	/**
	 * The scale is computed under the lock by applyZoom, then overlays are scaled about the view
	 * middle, for example (540, 960) on a 1080x1920 view.
	 */
	void zoomAroundCenter(byte newZoom) {
		final float scale = applyZoom(newZoom);
		int pivotX = mapView.getWidth() / 2;
		int pivotY = mapView.getHeight() / 2;
		mapView.getOverlayController().onScaled(scale, scale, pivotX, pivotY);
	}

	/**
	 * Returns 2 to the power of new minus old after clamping, so 14 to 16 gives 4.0 and 16 to 15
	 * gives 0.5. If the clamped level equals the current one, the scale is 1.0 and neither the
	 * level nor the buttons change.
	 */
	private synchronized float applyZoom(byte newZoom) {
		final byte oldZoom = zoomLevel;
		newZoom = clampZoom(newZoom);
		float scale;
		if (newZoom == oldZoom) {
			scale = 1.0f;
		} else {
			zoomLevel = newZoom;
			this.mapView.getMapZoomControls().updateZoomButtons(newZoom);
			scale = (float) Math.pow(2.0, newZoom - oldZoom);
		}
		return scale;
	}

	public synchronized BoundingBox getBoundingBox() {
		double pixelX = CoordinateConverter.longitudeToX(this.longitude, this.zoomLevel);
		double pixelY = CoordinateConverter.latitudeToY(this.latitude, this.zoomLevel);

		int halfWidth = this.mapView.getWidth() / 2;
		int halfHeight = this.mapView.getHeight() / 2;

		long mapSize = CoordinateConverter.getMapSize(this.zoomLevel);
		// Edges are clamped to 0..mapSize, so near the map's borders the box stops at the edge of
		// the world.
		double minPixelX = Math.max(0, pixelX - (double) halfWidth / DisplayScale.density);
		double minPixelY = Math.max(0, pixelY - (double) halfHeight / DisplayScale.density);
		double maxPixelX = Math.min(mapSize, pixelX + (double) halfWidth / DisplayScale.density);
		double maxPixelY = Math.min(mapSize, pixelY + (double) halfHeight / DisplayScale.density);

		// Latitude runs opposite to pixel Y here: the bottom edge, maxPixelY, gives minLatitude.
		double minLatitude = CoordinateConverter.yToLatitude(maxPixelY, this.zoomLevel);
		double minLongitude = CoordinateConverter.xToLongitude(minPixelX, this.zoomLevel);
		double maxLatitude = CoordinateConverter.yToLatitude(minPixelY, this.zoomLevel);
		double maxLongitude = CoordinateConverter.xToLongitude(maxPixelX, this.zoomLevel);

		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}
	/**
	 * Half the view size is divided by DisplayScale.density to turn screen pixels into map pixels.
	 * With scale 2 and width 1080, the box spans 270 map px on each side of the center.
	 */
	public synchronized BoundingBox getBoundingBoxAtZoom(byte zoom) {

		// Uses the stored center but the given zoom in place of the stored one.
		double pixelX = CoordinateConverter.longitudeToX(this.longitude, zoom);
		double pixelY = CoordinateConverter.latitudeToY(this.latitude, zoom);

		int halfWidth = this.mapView.getWidth() / 2;
		int halfHeight = this.mapView.getHeight() / 2;

		long mapSize = CoordinateConverter.getMapSize(zoom);
		double minPixelX = Math.max(0, pixelX - (double) halfWidth / DisplayScale.density);
		double minPixelY = Math.max(0, pixelY - (double) halfHeight / DisplayScale.density);
		double maxPixelX = Math.min(mapSize, pixelX + (double) halfWidth / DisplayScale.density);
		double maxPixelY = Math.min(mapSize, pixelY + (double) halfHeight / DisplayScale.density);

		double minLatitude = CoordinateConverter.yToLatitude(maxPixelY, zoom);
		double minLongitude = CoordinateConverter.xToLongitude(minPixelX, zoom);
		double maxLatitude = CoordinateConverter.yToLatitude(minPixelY, zoom);
		double maxLongitude = CoordinateConverter.xToLongitude(maxPixelX, zoom);

		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}
	/**
	 * Both center and zoom are supplied, so the stored position is not read; only the view size
	 * comes from the MapView.
	 */
	public synchronized BoundingBox getBoundingBoxAt(double lat, double lon, byte zoom) {

		double pixelX = CoordinateConverter.longitudeToX(lon, zoom);
		double pixelY = CoordinateConverter.latitudeToY(lat, zoom);

		int halfWidth = this.mapView.getWidth() / 2;
		int halfHeight = this.mapView.getHeight() / 2;

		long mapSize = CoordinateConverter.getMapSize(zoom);
		double minPixelX = Math.max(0, pixelX - (double) halfWidth / DisplayScale.density);
		double minPixelY = Math.max(0, pixelY - (double) halfHeight / DisplayScale.density);
		double maxPixelX = Math.min(mapSize, pixelX + (double) halfWidth / DisplayScale.density);
		double maxPixelY = Math.min(mapSize, pixelY + (double) halfHeight / DisplayScale.density);

		double minLatitude = CoordinateConverter.yToLatitude(maxPixelY, zoom);
		double minLongitude = CoordinateConverter.xToLongitude(minPixelX, zoom);
		double maxLatitude = CoordinateConverter.yToLatitude(minPixelY, zoom);
		double maxLongitude = CoordinateConverter.xToLongitude(maxPixelX, zoom);

		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}
	/**
	 * Applies the clamped zoom difference to the stored level and scales the overlays about the
	 * view's middle by it.
	 */
	public void zoomBy(byte zoomLevelDiff, float pivotX) {
		// At level 21 with a maximum of 22, a step of +1 gives scale 2; at 22 the clamp holds the
		// level and the scale is 1.
		float scale = scaleForZoomDelta(zoomLevelDiff);
		int centerX = mapView.getWidth() / 2;
		int centerY = mapView.getHeight() / 2;
		mapView.getOverlayController().onScaled(scale, scale, centerX, centerY);
		this.mapView.rebuildOverlays();
	}

	public void setCenter(GeoPoint newCenter) {
		// Only redraws; unlike the zoom paths, it does not rebuild overlays.
		this.updateCenter(newCenter);
		this.mapView.redraw();
	}

	public void setMapPosition(Viewport mapCenter) {
		// Center and zoom change within one lock hold, so getMapPosition never pairs the new
		// center with the old zoom. The lock is reentrant, so the synchronized helpers called
		// inside do not block.
		synchronized (this) {
			this.updateCenter(mapCenter.center);
			this.zoomAroundCenter(mapCenter.zoomLevel);
		}
		this.mapView.rebuildOverlays();
	}

	public synchronized GeoPoint getCenter() {
		return new GeoPoint(latitude, longitude);
	}

	public void zoomTo(byte newZoom) {
		zoomAroundCenter(newZoom);
		this.mapView.rebuildOverlays();
	}

	public synchronized Viewport getMapPosition() {
		// getCenter re-enters the same lock, so center and zoom come from one snapshot.
		return new Viewport(getCenter(), this.zoomLevel);
	}

	public synchronized byte getZoomLevel() {
		return this.zoomLevel;
	}

	public void zoomIn() {
		zoomBy((byte) 1, 1.0f);
	}

	public void zoomOut() {
		zoomBy((byte) -1, 1.0f);
	}
}
