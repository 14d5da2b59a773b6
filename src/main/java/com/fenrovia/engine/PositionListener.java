package com.fenrovia.engine;

/**
 * Receives position updates from the engine.
 */
public interface PositionListener {
	/**
	 * Called when the location is updated.
	 */
	void onUpdate();
	void onPositionUpdate(Beacon location);
}
