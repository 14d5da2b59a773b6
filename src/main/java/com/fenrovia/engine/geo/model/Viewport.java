package com.fenrovia.engine.geo.model;

/**
 * A map centre together with the zoom level it is shown at.
 */
public class Viewport {
	/**
	 * Both fields are final, and GeoPoint is immutable too.
	 */
	public final GeoPoint center;
	public final byte zoomLevel;

	public Viewport(GeoPoint center, byte zoomLevel) {
		this.center = center;
		this.zoomLevel = zoomLevel;
	}
}
