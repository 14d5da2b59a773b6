package com.fenrovia.sailscloud;

import android.os.Handler;

import com.fenrovia.floormap.MapClient;

/**
 * Logs in to the cloud and hands the result to the sign-in screen's handler.
 */
class SignInTask implements Runnable {
	final Handler handler;
	final String username;
	final String password;

	SignInTask(Handler handler, String username, String password) {
		this.handler = handler;
		this.username = username;
		this.password = password;
	}

	@Override
	public void run() {
		// login blocks this worker thread; the screen reads only obj, so the what code 0 carries
		// nothing.
		handler.obtainMessage(0, MapClient.login(username, password)).sendToTarget();
	}
}
