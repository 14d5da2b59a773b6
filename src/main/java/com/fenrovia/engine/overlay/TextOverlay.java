package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.fenrovia.engine.geo.model.BoundingBox;
import com.fenrovia.engine.geo.model.GeoPoint;

/**
 * A label centred on a point: the halo first, then the text over it. It stays upright when the
 * map turns.
 */
public class TextOverlay extends Overlay {
	private final GeoPoint point;
	private final String text;
	private final Paint textPaint;
	private final Paint haloPaint;

	public TextOverlay(GeoPoint point, String text, Paint textPaint, Paint haloPaint) {
		this.point = point;
		this.text = text;
		this.textPaint = textPaint;
		this.haloPaint = haloPaint;
	}

	@Override
	public void draw(BoundingBox box, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float rotation) {
		PointF pixel = toScreen(this.point, box, zoomLevel, scale, centerX, centerY, rotation);
		// The paints are centre-aligned; the baseline is lowered by half the text height so the
		// text is centred vertically too.
		float baseline = pixel.y - (this.textPaint.ascent() + this.textPaint.descent()) / 2;
		// E.g. an ascent of -30 and a descent of 8 put the baseline 11 pixels below the point. The
		// halo goes down first so the text lies over it.
		canvas.drawText(this.text, pixel.x, baseline, this.haloPaint);
		canvas.drawText(this.text, pixel.x, baseline, this.textPaint);
	}
}
