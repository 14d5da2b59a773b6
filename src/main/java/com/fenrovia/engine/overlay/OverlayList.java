package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.geo.model.BoundingBox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of overlays drawn in list order. Callers keep and change the live list from the UI
 * thread while a draw may be iterating it, so it is a copy-on-write list.
 */
public class OverlayList extends Overlay {
	/**
	 * A draw iterates a snapshot, so changes made meanwhile show on the next frame.
	 */
	private final List items = new CopyOnWriteArrayList();

	public List getItems() {
		return this.items;
	}

	@Override
	public void draw(BoundingBox box, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float rotation) {
		// List order is drawing order, so later items lie over earlier ones.
		for (Object item : this.items) {
			((Overlay) item).draw(box, zoomLevel, canvas, scale, centerX, centerY, rotation);
		}
	}
}
