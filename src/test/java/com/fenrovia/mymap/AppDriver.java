package com.fenrovia.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovia.StandIn;
import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.floormap.MapClient;
import com.fenrovia.sailscloud.SignInActivity;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the app as a user does for the app's tests, against the cloud stand-in that StandIn starts:
 * the terms accepted, the main screen with the sample building, taps on the map.
 */
final class AppDriver {

	private AppDriver() {
	}

	/** Accepts the terms on the welcome screen and opens the main screen it starts. */
	static MainActivity openMainScreen() throws Exception {
		StandIn.pointClients();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// The negative button is the one pressed to accept here; the main screen's start is read
		// from the welcome screen right after the click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// The main screen is built from the welcome screen's own intent, so it starts as it would
		// in the app.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/**
	 * Signed in, the cloud's token opens the sample building under the dialog CloudLoginListener
	 * shows, as CloudTokenListener does.
	 */
	static void loadSample(MainActivity main) throws Exception {
		MapFragment fragment = main.mapFragment;
		MapClient.login("demo", "demo");
		// The dialog is set before loginAndLoad because waitWhileShowing polls it. It is
		// indeterminate and not cancelable, so only the load can close it.
		fragment.loadingDialog = ProgressDialog.show(main, "", main.getString(R.string.processing), true, false);
		fragment.loginAndLoad(MapClient.getToken(), "sample");
		waitWhileShowing(fragment.loadingDialog);
	}

	/** The main screen with the sample building, once the loading thread has built the search table too. */
	static MainActivity openSample() throws Exception {
		MainActivity main = openMainScreen();
		loadSample(main);
		// Polls at most 500 times at 20 ms, which is about 10 s, for the loading thread to build
		// the table.
		for (int i = 0; i < 500 && !MainActivity.searchPanel.ready; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("the search table was not built", MainActivity.searchPanel.ready);
		return main;
	}

	/** Runs the main looper while the engine works on its own threads. */
	static void waitWhileShowing(android.app.Dialog dialog) throws InterruptedException {
		// Allows up to 1500 × 20 ms, which is 30 s. The sleep gives the engine threads time to
		// work, and idling runs the main-thread work they post, such as the dismissal.
		for (int i = 0; i < 1500 && dialog.isShowing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertFalse("the building did not load", dialog.isShowing());
		// A last idle runs anything posted together with the dismissal.
		ShadowLooper.idleMainLooper();
	}

	/** The sign-in screen's start, which MainActivity asks for when no account is saved. */
	static Intent signInRequest(MainActivity main) {
		// The list also holds the welcome screen's start of the main screen.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Request code 1 is the sign-in screen; other starts for result are passed over.
		while (started != null && started.requestCode != 1) {
			started = shadowOf(main).getNextStartedActivityForResult();
		}
		return started.intent;
	}

	/** Types the account and waits for the cloud's answer. */
	static String signIn(SignInActivity screen, String user, String password) throws Exception {
		((EditText) screen.findViewById(R.id.username)).setText(user);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		View button = screen.findViewById(R.id.signin);
		button.performClick();
		// The button is taken as re-enabled once the cloud has answered; the wait is at most about
		// 10 s.
		for (int i = 0; i < 500 && !button.isEnabled(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return ((TextView) screen.findViewById(R.id.signinMessage)).getText().toString();
	}

	static void waitForRows(ListView list, int rows) throws InterruptedException {
		// Waits up to about 10 s for the row count, then asserts it exactly.
		for (int i = 0; i < 500 && list.getCount() != rows; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(rows, list.getCount());
	}

	static Bitmap render(View view) {
		// Only pixels of exactly the given colour count, so antialiased edges of a drawn route add
		// nothing.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The pixels of the given colour, as a drawn route's. */
	static int count(Bitmap bitmap, int colour) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				n += bitmap.getPixel(x, y) == colour ? 1 : 0;
			}
		}
		return n;
	}

	static void tap(Point p) {
		long down = SystemClock.uptimeMillis();
		// Both events share one down time; the up comes 50 ms later, short enough to count as a
		// tap.
		MainActivity.floorMapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		MainActivity.floorMapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// The map reports a tap 195 ms later, once it is not a double tap.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/**
	 * The map's projection is in map pixels, which it draws scaled by the display density about the
	 * view's centre.
	 */
	static Point toScreen(MapFeature place) {
		View map = MainActivity.floorMapView;
		Point p = MainActivity.floorMapView.getProjection().toScreenPoint(
				new GeoPoint(place.getCenterY(), place.getCenterX()), null);
		float density = map.getResources().getDisplayMetrics().density;
		// Width and height are halved with integer division. For example, with width 720, density
		// 2 and projection x 400, the screen x is 360 + (400 − 360) × 2 = 440.
		return new Point(Math.round(map.getWidth() / 2 + (p.x - map.getWidth() / 2) * density),
				Math.round(map.getHeight() / 2 + (p.y - map.getHeight() / 2) * density));
	}

	/** The place on the floor with the given name. */
	static MapFeature place(String floor, String name) {
		// Returns the first place on the floor with that name, and throws an AssertionError if
		// none matches.
		for (Object item : MainActivity.mapManager.getPageItems(floor)) {
			if (name.equals(((MapFeature) item).name)) {
				return (MapFeature) item;
			}
		}
		throw new AssertionError("no place " + name + " on " + floor);
	}
}
