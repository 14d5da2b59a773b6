/*
 * Receives notice of start, stop and reset events.
 */
package com.fenrovia.engine;

public interface StateListener {
	void onStart();
	void onStop();
	void onReset();
}
