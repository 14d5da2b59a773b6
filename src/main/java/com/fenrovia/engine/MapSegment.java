package com.fenrovia.engine;

/**
 * One straight piece of a floor boundary, between two points of boundary.xml.
 */
class MapSegment {
	final double x1;
	final double y1;
	final double x2;
	final double y2;

	/**
	 * Endpoints keep the given order; a zero-length segment is not rejected.
	 */
	MapSegment(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
}
