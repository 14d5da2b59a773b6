package com.fenrovia.engine;

/**
 * Installed as the engine's overlay callback.
 */
public interface ReadyListener {
	/**
	 * Called when the map is ready.
	 */
	void onReady();
}
