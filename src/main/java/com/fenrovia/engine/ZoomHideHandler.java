/*
 * Hides the wrapped zoom buttons on every message it handles, ignoring the message's what code and
 * contents.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;
import android.widget.ZoomControls;

class ZoomHideHandler extends Handler {
	private final ZoomControls zoomControls;

	ZoomHideHandler(ZoomControls zoomControls) {
		this.zoomControls = zoomControls;
	}

	@Override
	public void handleMessage(Message msg) {
		this.zoomControls.hide();
	}
}
