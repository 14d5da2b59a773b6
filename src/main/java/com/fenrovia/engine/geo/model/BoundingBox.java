package com.fenrovia.engine.geo.model;

/**
 * An immutable latitude/longitude rectangle in degrees.
 */
public class BoundingBox {
	public final double minLatitude;
	public final double minLongitude;
	public final double maxLatitude;
	public final double maxLongitude;

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}

	/**
	 * The middle in degrees on each axis.
	 */
	public GeoPoint getCenterPoint() {
		// Plain mean of each pair in degrees, e.g. latitudes 10 and 30 with longitudes 20 and 60
		// give (20, 40).
		return new GeoPoint((this.minLatitude + this.maxLatitude) / 2, (this.minLongitude + this.maxLongitude) / 2);
	}
}
