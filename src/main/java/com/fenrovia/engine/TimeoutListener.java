/*
 * Single callback; MapManager.startScanning calls it when Bluetooth is disabled.
 */
package com.fenrovia.engine;

public interface TimeoutListener {
	void onTimeout();
}
