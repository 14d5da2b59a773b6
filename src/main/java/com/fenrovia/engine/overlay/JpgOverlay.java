package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.geo.model.BoundingBox;
import com.fenrovia.engine.geo.model.GeoPoint;

/**
 * A floor shown as one image instead of a vector map. The floor files give the image no place on
 * the earth, so it is laid on a fixed one: its middle at getCenter(), one image pixel to one
 * world pixel at zoom 15 (the zoom FloorMapView opens an image floor at), turning with the map.
 */
public class JpgOverlay extends Overlay {
	private static final byte NATIVE_ZOOM = 15;
	private static final GeoPoint CENTER = new GeoPoint(0, 0);
	public MapView mapView;
	private volatile Bitmap bitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public JpgOverlay(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean hasBitmap() {
		return this.bitmap != null;
	}

	/**
	 * Frees the image's pixels before the next floor image is decoded.
	 */
	public void recycleBitmap() {
		// The field is cleared before recycling, so draws that start later skip the image.
		Bitmap old = this.bitmap;
		this.bitmap = null;
		if (old != null) {
			old.recycle();
		}
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public GeoPoint getCenter() {
		return CENTER;
	}

	@Override
	public void draw(BoundingBox box, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float rotation) {
		// Read once, because setBitmap and recycleBitmap may change the field during a draw.
		Bitmap current = this.bitmap;
		if (current == null) {
			return;
		}
		PointF pixel = toScreen(CENTER, box, zoomLevel, scale, centerX, centerY, rotation);
		// Each zoom step doubles the size, e.g. zoom 16, scale 1 and density 2 give 4.
		float size = (float) Math.pow(2, zoomLevel - NATIVE_ZOOM) * scale * DisplayScale.density;
		Matrix matrix = new Matrix();
		// The order matters: centre the image on the origin, scale, turn about its middle, then
		// move it to its view pixel.
		matrix.setTranslate(-current.getWidth() / 2f, -current.getHeight() / 2f);
		matrix.postScale(size, size);
		matrix.postRotate(rotation);
		matrix.postTranslate(pixel.x, pixel.y);
		canvas.drawBitmap(current, matrix, this.paint);
	}
}
