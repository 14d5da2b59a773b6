package com.fenrovia.mymap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.fenrovia.engine.Beacon;

/**
 * Tells the user about a beacon nearby by showing its push name as a
 * notification.
 */
final class BeaconNotifier {
	private static final String CHANNEL = "beacon";

	/**
	 * Kept from the last show, because clear() is called from the engine with no context.
	 */
	private static NotificationManager manager = null;

	private BeaconNotifier() {
	}

	static void show(Context context, Beacon beacon, int id) {
		// A beacon without a push name has nothing to tell.
		if (beacon.alias == null) {
			return;
		}

		// Kept on every show for clear().
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;

		// Channels exist from API 26; creating one that exists again leaves its user settings.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}

		builder.setSmallIcon(R.drawable.destination)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(beacon.alias)
				.setAutoCancel(true);
		// Showing again with the same id replaces the earlier notification.
		manager.notify(id, builder.build());
	}

	/**
	 * Does nothing before the first show.
	 */
	static void clear() {
		if (manager != null) {
			// cancelAll removes every notification of the app, not only beacon ones.
			manager.cancelAll();
		}
	}
}
