package com.fenrovia.mymap;

import android.content.Context;

/**
 * Helper kept by WelcomeActivity; the activity uses nothing of it beyond its creation.
 */
class ViewHelper {

	/**
	 * Neither argument is kept, so an instance holds no state.
	 */
	ViewHelper(WelcomeActivity activity, Context context) {
	}
}
