package com.fenrovia.engine.geo.model;

/**
 * An immutable geographic point in degrees. Latitude comes first, as in every caller.
 */
public class GeoPoint {
	public final double latitude;
	public final double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Orders by latitude, then longitude; 0 only for the same point. Feature uses it to tell a
	 * closed ring (first point equals last) from an open line.
	 */
	public int compareByCoordinates(GeoPoint other) {
		// Double.compare, unlike ==, counts NaN equal to NaN and puts -0.0 below 0.0, so those two
		// zeros are different points.
		int byLatitude = Double.compare(this.latitude, other.latitude);
		return byLatitude != 0 ? byLatitude : Double.compare(this.longitude, other.longitude);
	}
}
