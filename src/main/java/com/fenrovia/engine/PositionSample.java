package com.fenrovia.engine;

/**
 * One dead-reckoning step, recorded before the move. PositionEstimator.update corrects the sample
 * nearest to a late fix and re-projects every later one from it, so position and variance change
 * after construction while time, heading and distance do not.
 */
class PositionSample {
	final PositionEstimator owner;
	final long time;
	double longitude;
	double latitude;
	final float heading;	// degrees, the bearing the step was taken on
	final float distance;	// step length in map units, multiplied by the map scale when projected
	/**
	 * Rewritten together with the position during re-projection.
	 */
	double variance;

	/**
	 * Longitude comes before latitude here; both are doubles, so swapping them at a call site
	 * still compiles.
	 */
	PositionSample(PositionEstimator owner, long time, double longitude, double latitude, float heading, float distance, double variance) {
		this.owner = owner;
		this.time = time;
		this.longitude = longitude;
		this.latitude = latitude;
		this.heading = heading;
		this.distance = distance;
		this.variance = variance;
	}
}
