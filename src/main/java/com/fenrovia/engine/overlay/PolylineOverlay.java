package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.geo.model.BoundingBox;

/**
 * One line through the points of a LabelItem, drawn with a stroke paint: open ways of a floor
 * map, the feed path and route lines.
 */
public class PolylineOverlay extends Overlay {
	/**
	 * Volatile because setItem may run on another thread than the draw.
	 */
	private volatile LabelItem item;
	private final Paint paint;

	public PolylineOverlay(LabelItem item, Paint paint) {
		this.item = item;
		this.paint = paint;
	}

	/**
	 * The route drawers pass 30 as the third value; the line does not depend on it.
	 */
	public PolylineOverlay(LabelItem item, Paint paint, int unused) {
		// The third value is dropped.
		this(item, paint);
	}

	/**
	 * Route lines are created empty and get their points here; a border and a line may share one
	 * item.
	 */
	public void setItem(LabelItem item) {
		this.item = item;
	}

	@Override
	public void draw(BoundingBox box, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float rotation) {
		// Read once, because setItem may swap it mid-draw. A null item draws nothing.
		LabelItem current = this.item;
		Path path = current == null ? null : current.toPath(box, zoomLevel, scale, centerX, centerY, rotation);
		if (path != null) {
			canvas.drawPath(path, this.paint);
		}
	}
}
