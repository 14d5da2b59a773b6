package com.fenrovia.engine.overlay;

import android.graphics.Path;
import android.graphics.PointF;

import com.fenrovia.engine.geo.model.BoundingBox;
import com.fenrovia.engine.geo.model.GeoPoint;

import java.util.List;

/**
 * The points of one line or ring. A null list is allowed and draws nothing.
 */
public class LabelItem {
	/**
	 * The list is kept as given, not copied, so later changes show on the next draw.
	 */
	final List<GeoPoint> points;

	public LabelItem(List<GeoPoint> points) {
		this.points = points;
	}

	/**
	 * The points joined in order as a view path, or null for fewer than two points.
	 */
	Path toPath(BoundingBox box, byte zoomLevel, float scale, int centerX, int centerY, float rotation) {
		if (this.points == null || this.points.size() < 2) {
			return null;
		}
		Path path = new Path();
		for (GeoPoint point : this.points) {
			PointF pixel = Overlay.toScreen(point, box, zoomLevel, scale, centerX, centerY, rotation);
			// The path is empty only before the first point, which starts the line.
			if (path.isEmpty()) {
				path.moveTo(pixel.x, pixel.y);
			} else {
				path.lineTo(pixel.x, pixel.y);
			}
		}
		return path;
	}
}
