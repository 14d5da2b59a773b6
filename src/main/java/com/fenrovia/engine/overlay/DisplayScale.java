package com.fenrovia.engine.overlay;

/**
 * Screen pixels per map pixel, the display density of the device. MapManager and FloorMapView
 * write it from DisplayMetrics.density; map drawing, touch mapping and stroke widths read it.
 * It starts at 1 because readers divide by it.
 */
public class DisplayScale {
	/**
	 * One global value for every view, with no locking.
	 */
	public static float density = 1f;
}
