package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.fenrovia.engine.core.util.CoordinateConverter;
import com.fenrovia.engine.geo.model.BoundingBox;
import com.fenrovia.engine.geo.model.GeoPoint;

/**
 * Something drawn on the map view.
 */
public abstract class Overlay {

	/**
	 * Draws onto the view's canvas. The box is the visible area around the map centre at the given
	 * zoom, (centerX, centerY) is the view pixel of that centre, scale an extra factor on top of
	 * DisplayScale.density and rotation the map's clockwise turn in degrees.
	 */
	public abstract void draw(BoundingBox box, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float rotation);

	/**
	 * View pixel of a point. This is the inverse of MapView.screenToMap: the point's offset from
	 * the map centre in world pixels is scaled by the display density and turned clockwise by the
	 * rotation about the view centre. The box is centred on the map centre, so its middle world
	 * pixel is the centre's.
	 */
	static PointF toScreen(GeoPoint point, BoundingBox box, byte zoomLevel, float scale, int centerX, int centerY, float rotation) {
		// The middle of the box edges in world pixels gives the map centre's own pixel.
		double mapCenterX = (CoordinateConverter.longitudeToX(box.minLongitude, zoomLevel) + CoordinateConverter.longitudeToX(box.maxLongitude, zoomLevel)) / 2;
		double mapCenterY = (CoordinateConverter.latitudeToY(box.minLatitude, zoomLevel) + CoordinateConverter.latitudeToY(box.maxLatitude, zoomLevel)) / 2;
		// E.g. 10 world pixels east of the centre at scale 1 and density 2 are 20 view pixels.
		double dx = (CoordinateConverter.longitudeToX(point.longitude, zoomLevel) - mapCenterX) * scale * DisplayScale.density;
		double dy = (CoordinateConverter.latitudeToY(point.latitude, zoomLevel) - mapCenterY) * scale * DisplayScale.density;
		double angle = Math.toRadians(rotation);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		// With y growing downwards this turn is clockwise, e.g. at 90 degrees an offset of (10, 0)
		// becomes (0, 10), below the centre.
		return new PointF((float) (centerX + dx * cos - dy * sin), (float) (centerY + dx * sin + dy * cos));
	}
}
