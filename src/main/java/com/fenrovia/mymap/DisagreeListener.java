package com.fenrovia.mymap;

import android.content.DialogInterface;

/**
 * Closes the app when the terms are refused; the flag stays unset, so the terms show again.
 */
class DisagreeListener implements DialogInterface.OnClickListener {

	final WelcomeActivity activity;

	DisagreeListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// finish closes only this activity; the read_claim flag is not written.
		activity.finish();
	}
}
