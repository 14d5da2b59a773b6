package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.fenrovia.engine.geo.model.BoundingBox;
import com.fenrovia.engine.geo.model.GeoPoint;

/**
 * The locator: a bitmap centred on the user's position and turned by the heading. A null bitmap
 * hides it.
 */
public class MarkerItem extends Overlay {
	private volatile GeoPoint point;
	/**
	 * Volatile because the setters may run on other threads while the UI thread draws.
	 */
	private volatile Bitmap bitmap;
	private volatile float rotation;

	public MarkerItem(GeoPoint point, Bitmap bitmap) {
		this.point = point;
		this.bitmap = bitmap;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Heading in degrees clockwise from map north; the map's own turn is added when drawing.
	 */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	@Override
	public void draw(BoundingBox box, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float rotation) {
		// Read once, because setBitmap may swap it during a draw.
		Bitmap current = this.bitmap;
		if (current == null) {
			return;
		}
		PointF pixel = toScreen(this.point, box, zoomLevel, scale, centerX, centerY, rotation);
		canvas.save();
		// Turned about the point itself, e.g. heading 90 with the map turned 30 draws at 120.
		canvas.rotate(this.rotation + rotation, pixel.x, pixel.y);
		// Offsets by half the size put the bitmap's middle on the point.
		canvas.drawBitmap(current, pixel.x - current.getWidth() / 2f, pixel.y - current.getHeight() / 2f, null);
		canvas.restore();
	}
}
