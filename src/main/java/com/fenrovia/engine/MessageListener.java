/*
 * Receives text messages; MapManager installs it on the positioning engine.
 */
package com.fenrovia.engine;

public interface MessageListener {
	void onMessage(String msg);
}
