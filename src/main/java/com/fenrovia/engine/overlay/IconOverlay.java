package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.geo.model.BoundingBox;
import com.fenrovia.engine.geo.model.GeoPoint;

/**
 * An icon at a point. The icon's bounds are relative to the point (see the helpers below), and it
 * stays upright when the map turns.
 */
public class IconOverlay extends Overlay {
	private final GeoPoint point;
	private final Drawable icon;
	/**
	 * Written only by draw and read by hitTest, so a tap before the first frame misses.
	 */
	private boolean drawn = false;
	private float drawnX;
	private float drawnY;

	public IconOverlay(GeoPoint point, Drawable icon) {
		this.point = point;
		this.icon = icon;
	}

	/**
	 * The icon centred on its point, as for the start of a route.
	 */
	public static Drawable createStartIcon(Drawable icon) {
		Drawable copy = copyOf(icon);
		int width = copy.getIntrinsicWidth();
		int height = copy.getIntrinsicHeight();
		// Subtracting the rounded-down half keeps odd sizes whole, e.g. width 5 gives -2 to 3.
		copy.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return copy;
	}

	/**
	 * The icon standing on its point (bottom centre), as a pin marks a destination.
	 */
	public static Drawable createEndIcon(Drawable icon) {
		Drawable copy = copyOf(icon);
		int width = copy.getIntrinsicWidth();
		int height = copy.getIntrinsicHeight();
		// The bottom edge sits at 0, on the point, e.g. width 5 and height 8 give (-2, -8, 3, 0).
		copy.setBounds(-width / 2, -height, width - width / 2, 0);
		return copy;
	}

	/**
	 * A place marker: a pin standing on its point, like createEndIcon.
	 */
	public static Drawable fromDrawable(Drawable icon) {
		return createEndIcon(icon);
	}

	/**
	 * Map features share one drawable per icon name, and bounds belong to the drawable, so each
	 * placement works on its own copy.
	 */
	private static Drawable copyOf(Drawable icon) {
		Drawable.ConstantState state = icon.getConstantState();
		// Without a constant state the shared drawable itself is returned, so its bounds are not
		// private.
		return state != null ? state.newDrawable() : icon;
	}

	/**
	 * Whether a tap at (dx, dy) view pixels from the view centre falls on the icon where it was
	 * last drawn; false before the first draw.
	 */
	public boolean hitTest(int dx, int dy) {
		if (!this.drawn) {
			return false;
		}
		Rect bounds = this.icon.getBounds();
		// The canvas is only translated, never turned, so the bounds compare directly with the
		// offset.
		return bounds.contains(Math.round(dx - this.drawnX), Math.round(dy - this.drawnY));
	}

	@Override
	public void draw(BoundingBox box, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float rotation) {
		PointF pixel = toScreen(this.point, box, zoomLevel, scale, centerX, centerY, rotation);
		// Kept relative to the view centre, the same origin as hitTest's arguments.
		this.drawnX = pixel.x - centerX;
		this.drawnY = pixel.y - centerY;
		this.drawn = true;
		canvas.save();
		// Moving the origin to the point makes the point-relative bounds land in place.
		canvas.translate(pixel.x, pixel.y);
		this.icon.draw(canvas);
		canvas.restore();
	}
}
