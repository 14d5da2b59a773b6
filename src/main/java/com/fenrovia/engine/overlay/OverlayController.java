package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.MapViewPosition;
import com.fenrovia.engine.geo.model.BoundingBox;

import java.util.List;

/**
 * Draws the map view's static layers: the floor image, the floor shapes, labels and icons, and
 * the path and route lines. Redraw requests come in bursts from animators, touch handling and
 * worker threads; this thread folds each burst into one invalidate of the view. The drawing
 * itself happens in draw(Canvas) on the UI thread, so a frame always shows the current position.
 */
public class OverlayController extends Thread {
	private final MapView mapView;
	private volatile float rotation;
	/**
	 * Guarded by this object's monitor, shared by requestRedraw and run.
	 */
	private boolean redrawRequested = false;

	public OverlayController(MapView mapView) {
		super("OverlayController");
		this.mapView = mapView;
		// Until setRotation is called, draws use the view's turn at construction.
		this.rotation = mapView.getRotationAngle();
		// A daemon thread does not keep the process alive.
		setDaemon(true);
	}

	public synchronized void requestRedraw() {
		this.redrawRequested = true;
		notify();
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				synchronized (this) {
					// The loop guards against spurious wakeups; requests made while one is pending
					// merge into one frame.
					while (!this.redrawRequested) {
						wait();
					}
					// Cleared before invalidating, so a request made during postInvalidate brings
					// another frame.
					this.redrawRequested = false;
				}
				// Outside the lock, so callers of requestRedraw never wait for it.
				this.mapView.postInvalidate();
			}
		} catch (InterruptedException e) {
			// The view was detached; a new controller is made when it is attached again.
		}
	}

	/**
	 * The view's size changed, so the visible area did too.
	 */
	public void updateSize() {
		requestRedraw();
	}

	/**
	 * The map's clockwise turn in degrees.
	 */
	public void setRotation(float rotation) {
		this.rotation = rotation;
		requestRedraw();
	}

	/**
	 * The centre moved by (dx, dy) map pixels. Layers are placed from the current centre on every
	 * draw, so only a new frame is needed.
	 */
	public void onMapShifted(int dx, int dy) {
		requestRedraw();
	}

	/**
	 * The zoom changed by the given factors about a pivot. As with a shift, the next draw places
	 * everything at the new zoom.
	 */
	public void onScaled(float scaleX, float scaleY, int pivotX, int pivotY) {
		requestRedraw();
	}

	public void draw(Canvas canvas) {
		MapViewPosition position = this.mapView.getMapViewPosition();
		BoundingBox box;
		byte zoomLevel;
		// One lock for both, so the box and the zoom belong to the same position.
		synchronized (position) {
			box = position.getBoundingBox();
			zoomLevel = position.getZoomLevel();
		}
		int centerX = this.mapView.getWidth() / 2;
		int centerY = this.mapView.getHeight() / 2;
		// Drawn first, so the floor image lies under every other layer.
		Overlay image = this.mapView.getJPGOverlay();
		if (image != null) {
			image.draw(box, zoomLevel, canvas, 1.0f, centerX, centerY, this.rotation);
		}
		// The map's own layers go before the view's overlays, which end up on top.
		drawAll(this.mapView.getMapOverlays(), box, zoomLevel, canvas, centerX, centerY);
		drawAll(this.mapView.getOverlays(), box, zoomLevel, canvas, centerX, centerY);
	}

	/**
	 * The view's lists are synchronized lists, which must be locked while iterating.
	 */
	private void drawAll(List overlays, BoundingBox box, byte zoomLevel, Canvas canvas, int centerX, int centerY) {
		synchronized (overlays) {
			for (Object overlay : overlays) {
				((Overlay) overlay).draw(box, zoomLevel, canvas, 1.0f, centerX, centerY, this.rotation);
			}
		}
	}
}
