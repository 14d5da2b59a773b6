/*
 * Posted by startPositioning; if no position has set timeoutFired first, it notifies onReset and
 * stops the engine's sensors unless mode has bit 256.
 */
package com.fenrovia.engine;

class ScanTimeoutTask implements Runnable {
	final PositioningEngine engine;
	ScanTimeoutTask(PositioningEngine engine) {
		this.engine = engine;
	}
	@Override
	public void run() {
		if(!this.engine.timeoutFired) {
			if(this.engine.stateListener != null) {
				this.engine.stateListener.onReset();
			}
			this.engine.handler.removeCallbacks(this.engine.scanTimeoutTask);
			if(!this.engine.hasFlag(256)) {
				this.engine.stopSensors();
			}
		}
	}
}
