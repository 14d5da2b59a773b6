/*
 * Copies LocationEngine.debugLog into LocationEngine.debugView; locate posts it with
 * runOnUiThread.
 */
package com.fenrovia.engine;

final class StatusUpdater implements Runnable {

	@Override
	public void run() {
		
		LocationEngine.debugView.setText( LocationEngine.debugLog );

	}

}
