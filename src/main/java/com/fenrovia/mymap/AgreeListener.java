package com.fenrovia.mymap;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Stores that the terms were accepted, so later launches skip the dialog, and goes on to the map.
 */
class AgreeListener implements DialogInterface.OnClickListener {

	final WelcomeActivity activity;
	final SharedPreferences settings;

	AgreeListener(WelcomeActivity activity, SharedPreferences settings) {
		this.activity = activity;
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// commit writes synchronously, so the flag is stored before the main screen starts.
		settings.edit().putBoolean("read_claim", true).commit();
		activity.startMainActivity();
	}
}
