package com.fenrovia.engine.core.util;

/**
 * Converts between degrees and world pixels of the spherical Mercator projection, with 256 px
 * tiles: at zoom z the world is 256 * 2^z pixels wide and high, x grows east from longitude -180
 * and y grows south from the northern edge. Each pixel-to-degree function is the inverse of its
 * degree-to-pixel partner.
 */
public final class CoordinateConverter {
	private static final int TILE_SIZE = 256;

	private CoordinateConverter() {
	}

	/**
	 * Width and height of the world in pixels at the given zoom, e.g. 256 at zoom 0.
	 */
	public static long getMapSize(byte zoomLevel) {
		// For example 1024 at zoom 2; zoom 55 and above overflows the long.
		return (long) TILE_SIZE << zoomLevel;
	}

	public static double longitudeToX(double longitude, byte zoomLevel) {
		return (longitude + 180) / 360 * getMapSize(zoomLevel);
	}

	public static double latitudeToY(double latitude, byte zoomLevel) {
		double sinLatitude = Math.sin(Math.toRadians(latitude));
		// For example latitude 0 gives half the map size; at +-90 the log is infinite.
		return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * getMapSize(zoomLevel);
	}

	/**
	 * Throws for NaN, so a caller can tell a failed computation (such as the centroid of a shape
	 * without area) from a real position. Pixels outside the world give longitudes beyond +-180,
	 * which callers range-check themselves.
	 */
	public static double xToLongitude(double pixelX, byte zoomLevel) {
		if (Double.isNaN(pixelX)) {
			throw new IllegalArgumentException("pixel x is NaN");
		}
		// For example pixelX 0 gives -180 and the full map size gives 180.
		return pixelX / getMapSize(zoomLevel) * 360 - 180;
	}

	/**
	 * Throws for NaN, like xToLongitude.
	 */
	public static double yToLatitude(double pixelY, byte zoomLevel) {
		if (Double.isNaN(pixelY)) {
			throw new IllegalArgumentException("pixel y is NaN");
		}
		double y = 0.5 - pixelY / getMapSize(zoomLevel);
		// Inverse of latitudeToY; pixelY at half the map size gives latitude 0.
		return 90 - Math.toDegrees(2 * Math.atan(Math.exp(-y * 2 * Math.PI)));
	}
}
