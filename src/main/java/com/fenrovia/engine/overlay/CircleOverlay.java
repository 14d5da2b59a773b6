package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.fenrovia.engine.geo.model.BoundingBox;
import com.fenrovia.engine.geo.model.GeoPoint;

/**
 * A filled circle around a point, such as the locator's accuracy ring. The radius is in dp, so
 * it is the same on screen at any zoom; 0 shows nothing.
 */
public class CircleOverlay extends Overlay {
	/**
	 * Volatile because the setters may run on other threads while the UI thread draws.
	 */
	private volatile GeoPoint center;
	private volatile float radius;
	private final Paint fillPaint;
	private final Paint outlinePaint;

	/**
	 * The outline paint may be null for a circle without a border.
	 */
	public CircleOverlay(GeoPoint center, float radius, Paint fillPaint, Paint outlinePaint) {
		this.center = center;
		this.radius = radius;
		this.fillPaint = fillPaint;
		this.outlinePaint = outlinePaint;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	@Override
	public void draw(BoundingBox box, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float rotation) {
		// E.g. radius 10 with scale 1 at density 2 gives 20 view pixels. A zero or negative result
		// draws nothing.
		float pixels = this.radius * scale * DisplayScale.density;
		if (pixels <= 0) {
			return;
		}
		PointF pixel = toScreen(this.center, box, zoomLevel, scale, centerX, centerY, rotation);
		canvas.drawCircle(pixel.x, pixel.y, pixels, this.fillPaint);
		// The outline is drawn after the fill, so it lies on top of it.
		if (this.outlinePaint != null) {
			canvas.drawCircle(pixel.x, pixel.y, pixels, this.outlinePaint);
		}
	}
}
