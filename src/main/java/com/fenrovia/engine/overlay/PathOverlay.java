package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.geo.model.BoundingBox;

import java.util.List;

/**
 * Closed areas of a floor map: each ring is filled with the first paint, then outlined with the
 * second.
 */
public class PathOverlay extends Overlay {
	private final List<LabelItem> rings;
	private final Paint fillPaint;
	private final Paint outlinePaint;

	public PathOverlay(List<LabelItem> rings, Paint fillPaint, Paint outlinePaint) {
		this.rings = rings;
		this.fillPaint = fillPaint;
		this.outlinePaint = outlinePaint;
	}

	@Override
	public void draw(BoundingBox box, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float rotation) {
		// The rings list must not be null; rings with null or too few points are skipped by
		// toPath.
		for (LabelItem ring : this.rings) {
			Path path = ring.toPath(box, zoomLevel, scale, centerX, centerY, rotation);
			if (path != null) {
				// Closing joins the last point to the first, so a ring need not repeat its first
				// point.
				path.close();
				// Fill first, so the outline stays visible over it.
				canvas.drawPath(path, this.fillPaint);
				canvas.drawPath(path, this.outlinePaint);
			}
		}
	}
}
