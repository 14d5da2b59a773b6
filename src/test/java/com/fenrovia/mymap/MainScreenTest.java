package com.fenrovia.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.floormap.MapClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen with the sample building from the cloud stand-in (stubs/cloud/CloudStub.java on a
 * free loopback port): the first floor, the floor switch, and marking a tapped place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

	/** The map_destination pin, which marks a place while the user is not in the building. */
	private static final int PIN = 0xFFF57C00;

	private static Process stub;
	private static String url;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cloud/CloudStub.java", "0",
				"stubs/cloud/data").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		url = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8")).readLine();
		assertNotNull("stand-in did not start", url);
		System.setProperty("fenrovia.cloud.url", url);
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	/** The clients read the setting once per sandbox, which an earlier test may have started. */
	private static void pointAt(String className, String field, String value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Bitmap render(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void tap(Point p) {
		long down = SystemClock.uptimeMillis();
		MainActivity.floorMapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		MainActivity.floorMapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// The map reports a tap 195 ms later, once it is not a double tap.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/**
	 * The map's projection is in map pixels, which it draws scaled by the display density about the
	 * view's centre.
	 */
	private static Point toScreen(MapFeature place) {
		View map = MainActivity.floorMapView;
		Point p = MainActivity.floorMapView.getProjection().toScreenPoint(
				new GeoPoint(place.getCenterY(), place.getCenterX()), null);
		float density = map.getResources().getDisplayMetrics().density;
		return new Point(Math.round(map.getWidth() / 2 + (p.x - map.getWidth() / 2) * density),
				Math.round(map.getHeight() / 2 + (p.y - map.getHeight() / 2) * density));
	}

	/** The number of places on the floor whose regions hold the point. */
	private static int placesAt(String floor, double longitude, double latitude) {
		int count = 0;
		for (Object item : MainActivity.mapManager.getPageItems(floor)) {
			if (((MapFeature) item).containsPoint(longitude, latitude)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void showsTheFloorsAndMarksATappedPlace() throws Exception {
		pointAt("com.fenrovia.floormap.MapClient", "serverUrl", url);
		pointAt("com.fenrovia.engine.BuildingClient", "baseUrl", url);
		pointAt("com.fenrovia.engine.BuildingClient", "mapZipUrlPrefix", url + "/building/getMapzip?mapzip=");

		// The terms are accepted and the welcome screen goes on to the main screen.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		MapFragment fragment = main.mapFragment;

		// Signed in, the cloud's token opens the sample building under the dialog CloudLoginListener
		// shows, as CloudTokenListener does.
		MapClient.login("demo", "demo");
		fragment.loadingDialog = ProgressDialog.show(main, "", main.getString(R.string.processing), true, false);
		fragment.loginAndLoad(MapClient.getToken(), "sample");
		for (int i = 0; i < 1500 && fragment.loadingDialog.isShowing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertFalse("the building did not load", fragment.loadingDialog.isShowing());
		ShadowLooper.idleMainLooper();

		List<String> floors = MainActivity.mapManager.getPageNames();
		Spinner spinner = (Spinner) fragment.rootView.findViewById(R.id.spinner);
		assertEquals(floors.get(0), MainActivity.floorMapView.getCurrentBrowseFloorName());
		assertEquals(MainActivity.mapManager.getPageTitle(floors.get(0)),
				((TextView) spinner.getSelectedView()).getText().toString());
		Bitmap firstFloor = render(MainActivity.floorMapView);

		spinner.setSelection(1);
		ShadowLooper.idleMainLooper();
		String floor = floors.get(1);
		assertEquals(floor, MainActivity.floorMapView.getCurrentBrowseFloorName());
		assertEquals(MainActivity.mapManager.getPageTitle(floor),
				((TextView) spinner.getSelectedView()).getText().toString());
		assertFalse(firstFloor.sameAs(render(MainActivity.floorMapView)));

		// A named place whose centre lies in no other region, so a tap there hits only it.
		MapFeature place = null;
		for (Object item : MainActivity.mapManager.getPageItems(floor)) {
			MapFeature f = (MapFeature) item;
			if (f.name != null && placesAt(floor, f.getCenterX(), f.getCenterY()) == 1) {
				place = f;
				break;
			}
		}
		assertNotNull(place);
		Point at = toScreen(place);
		// A point inside the head of a pin standing on the place.
		int headX = at.x;
		int headY = at.y - Math.round(24 * main.getResources().getDisplayMetrics().density);
		assertNotEquals(PIN, render(MainActivity.floorMapView).getPixel(headX, headY));

		tap(at);
		View banner = fragment.rootView.findViewById(R.id.frameLayoutNotification);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(place.getDisplayName(),
				((TextView) banner.findViewById(R.id.textViewMainNotify)).getText().toString());
		assertEquals(PIN, render(MainActivity.floorMapView).getPixel(headX, headY));

		// The map's corner lies outside the building: a tap there clears the pin and the banner.
		Point corner = new Point(5, MainActivity.floorMapView.getHeight() - 5);
		tap(corner);
		assertNotEquals(PIN, render(MainActivity.floorMapView).getPixel(headX, headY));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		render(fragment.rootView);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, banner.getVisibility());
	}
}
