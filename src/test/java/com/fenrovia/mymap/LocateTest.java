package com.fenrovia.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovia.StandIn;
import com.fenrovia.engine.FloorMapView;
import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.PositioningTest;
import com.fenrovia.engine.geo.model.GeoPoint;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Locating the user in the sample building from its beacons, heard through the BLE scanner shadow,
 * and the camera view. The engine is instrumented so its clock follows the main looper's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.fenrovia.engine")
public class LocateTest {

	/** The locator marker's blue. */
	private static final int LOCATOR = 0xFF1E88E5;

	/** The colour NavigationHandler draws a route from the user's position in. */
	private static final int MY_ROUTE = 0xFF35B3E5;

	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	@Before
	public void setUp() throws Exception {
		// Each test starts from fresh floor detectors, so one test's floor does not carry into the
		// next.
		PositioningTest.resetFloorDetectors();
		Application app = RuntimeEnvironment.getApplication();
		// The beacons are heard through the BLE scanner, so the device must report BLE and an
		// adapter that is on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// The accelerometer takes the walking test's steps; the magnetic field sensor gives the
		// heading the blue locator shows.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** Hears the 1F fix every half second, giving the fingerprint reader threads real time too. */
	private static void hearFor(long ms) throws InterruptedException {
		// One RSSI per beacon in PositioningTest.BEACON, in that order.
		hearFor(ms, PositioningTest.BEACON, -88, -83, -68, -81, -87);
	}

	private static void hearFor(long ms, String beacons, int... rssi) throws InterruptedException {
		// Hears once every 500 ms, rounding up: 3000 gives six hearings and 1200 gives three.
		for (long t = 0; t < ms; t += 500) {
			PositioningTest.hear(beacons, rssi);
			// Advances the main looper's clock, which the engine's clock follows.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The reader threads do not run on the looper's clock, so they also get a little real
			// time.
			Thread.sleep(20);
		}
	}

	/** Pauses and resumes the activity as the system does, with its fragment. */
	private static void pause(MainActivity main) {
		ReflectionHelpers.callInstanceMethod(main, "performPause");
	}

	private static void resume(MainActivity main) {
		// The hidden performResume takes a flag and a reason; the reflective call fails if that
		// signature differs.
		ReflectionHelpers.callInstanceMethod(main, "performResume", ClassParameter.from(boolean.class, false),
				ClassParameter.from(String.class, "test"));
	}

	private static double metres(GeoPoint p, double lon, double lat) {
		// Metres per degree: 111200 for latitude and 74400 for longitude near 48.1° north. So
		// 0.00004° of longitude is about 3 m.
		return Math.hypot((p.longitude - lon) * 74400, (p.latitude - lat) * 111200);
	}

	@Test
	public void beaconsPutTheLocatorOnTheirFloorAndTheLockButtonFollowsIt() throws Exception {
		MainActivity main = AppDriver.openMainScreen();
		AppDriver.loadSample(main);
		MapFragment fragment = main.mapFragment;
		assertTrue("positioning started with the building", MainActivity.mapManager.isTracking());
		// The floors are listed top first, so the map opens on the upper floor.
		assertEquals("2F", MainActivity.floorMapView.getCurrentBrowseFloorName());

		// The "positioning" dialog shows once the beacons place the user in the building, until the
		// first fix (the fingerprints load on reader threads meanwhile), which may come within the
		// same half second.
		for (int i = 0; i < 40 && !MainActivity.mapManager.hasValidPosition(); i++) {
			// Gives up after 40 half seconds (20 s of hearing); the asserts below then fail.
			hearFor(500);
		}
		// Shown once and already gone. The first fix may come within the same half second, so the
		// dialog cannot be caught while it is still showing.
		assertTrue(ShadowDialog.getShownDialogs().contains(fragment.progress));
		assertFalse(fragment.progress.isShowing());
		assertTrue(MainActivity.mapManager.isDirectionValid());
		assertEquals("1F", MainActivity.mapManager.getDirectionText());

		fragment.lockCenter.performClick();
		assertEquals(FloorMapView.MODE_CENTER_LOCK, MainActivity.floorMapView.getMode());
		assertEquals(R.drawable.center2, shadowOf(fragment.lockCenter.getDrawable()).getCreatedFromResId());
		hearFor(3000);
		assertEquals("the map follows the user to their floor", "1F", MainActivity.floorMapView.getCurrentBrowseFloorName());
		GeoPoint centre = MainActivity.floorMapView.getMapViewPosition().getCenter();
		assertTrue("centre " + centre.longitude + "," + centre.latitude, metres(centre, 11.580390, 48.135180) < 3);
		// The locator (arrow2, blue, as a magnetometer gives the heading) sits where the map centres.
		Bitmap map = AppDriver.render(MainActivity.floorMapView);
		// With the centre locked, the locator is drawn on the map's middle pixel.
		assertEquals(LOCATOR, map.getPixel(map.getWidth() / 2, map.getHeight() / 2));

		fragment.lockCenter.performClick();
		assertEquals(FloorMapView.MODE_CENTER_LOCK | FloorMapView.MODE_ROTATE, MainActivity.floorMapView.getMode());
		assertEquals(R.drawable.center3, shadowOf(fragment.lockCenter.getDrawable()).getCreatedFromResId());
		fragment.lockCenter.performClick();
		assertEquals(R.drawable.center2, shadowOf(fragment.lockCenter.getDrawable()).getCreatedFromResId());
		// Moving the map by hand turns following off.
		long down = SystemClock.uptimeMillis();
		// A 100 px by 50 px drag counts as a pan, not a tap.
		MainActivity.floorMapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 300, 0));
		MainActivity.floorMapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 200, 250, 0));
		MainActivity.floorMapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 200, 250, 0));
		assertEquals(0, MainActivity.floorMapView.getMode());
		assertEquals(R.drawable.center1, shadowOf(fragment.lockCenter.getDrawable()).getCreatedFromResId());

		// Standing still in a lift to 2F: B22 strongest puts the fix by B22, not on the 1F spot.
		hearFor(16000, PositioningTest.UPPER_BEACON, -81, -68, -81);
		// After 32 hearings of the upper beacons, the floor follows them.
		assertEquals("2F", MainActivity.mapManager.getDirectionText());
		// The engine's latitude is the longitude, as the navigating test notes, hence the crossed
		// names.
		double lon = MainActivity.mapManager.getCurrentLatitude(), lat = MainActivity.mapManager.getCurrentLongitude();
		assertTrue("fix " + lon + "," + lat, metres(new GeoPoint(48.135180, 11.580228), lon, lat) < 3);

		pause(main);
		// Pausing stops positioning and resuming starts it again, so the scan does not outlive the
		// visible app.
		assertFalse("positioning stops with the app", MainActivity.mapManager.isTracking());
		resume(main);
		assertTrue(MainActivity.mapManager.isTracking());
	}

	/**
	 * The sample's fingerprints all lie on the corridor, so the place a fix can reach is an entrance:
	 * from the fix near Book Nook the user walks to West Entrance, hearing its beacon strongest.
	 */
	@Test
	public void navigatingFromMyPositionFollowsTheUserAndSaysArriveAtThePlace() throws Exception {
		MainActivity main = AppDriver.openMainScreen();
		AppDriver.loadSample(main);
		for (int i = 0; i < 40 && !MainActivity.mapManager.hasValidPosition(); i++) {
			hearFor(500);
		}
		assertEquals("1F", MainActivity.mapManager.getDirectionText());
		View root = main.mapFragment.rootView;
		((Spinner) root.findViewById(R.id.spinner)).setSelection(MainActivity.mapManager.getPageNames().indexOf("1F"));
		// Lets the floor switch apply before the entrance is found and tapped on the shown map.
		shadowOf(Looper.getMainLooper()).idle();
		MapFeature entrance = AppDriver.place("1F", "West Entrance");
		AppDriver.tap(AppDriver.toScreen(entrance));
		root.findViewById(R.id.arrangepath).performClick();
		// With a valid fix the start defaults to the user's position.
		assertEquals(main.getString(R.string.myposition), ((TextView) root.findViewById(R.id.startNameText)).getText().toString());

		root.findViewById(R.id.navibutton).performClick();
		hearFor(1000);
		assertEquals(3, main.mapFragment.navState);
		// The engine's "latitude" is the longitude (PositioningEngine.getLatitude).
		List route = MainActivity.navigationHandler.getRouteSegmentPoints();
		// The route starts within 1 m of the fix and ends within 1 m of the entrance's centre.
		assertTrue(metres((GeoPoint) route.get(0), MainActivity.mapManager.getCurrentLatitude(), MainActivity.mapManager.getCurrentLongitude()) < 1);
		assertTrue(metres((GeoPoint) route.get(route.size() - 1), entrance.getCenterX(), entrance.getCenterY()) < 1);
		// The my-position route's own blue, not the green of a previewed route.
		assertTrue("the my-position route's blue", AppDriver.count(AppDriver.render(MainActivity.floorMapView), MY_ROUTE) > 200);

		// Walking (a step a second, which lets the beacons move the fix) to West Entrance.
		SensorManager sensors = main.getSystemService(SensorManager.class);
		// At most 120 half-second rounds (60 s); stops as soon as navigation ends.
		for (int i = 0; i < 120 && MainActivity.navigationHandler.isNavigating(); i++) {
			// Vertical acceleration alternates 11.8 and 7.8, 2 above and below gravity's 9.8, once
			// per round. With 500 ms rounds that is one step a second.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] {0, 0, i % 2 == 0 ? 11.8f : 7.8f}).setTimestamp(i).build());
			// The first beacon, heard strongest at -59, is the one at West Entrance.
			hearFor(500, PositioningTest.BEACON, -59, -81, -87, -91, -93);
		}
		assertTrue(MainActivity.mapManager.isWithin(entrance));
		assertEquals("Arrive.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, main.mapFragment.navState);
	}

	@Test
	public void withNoBeaconsLocatingSaysNotInThisBuilding() throws Exception {
		MainActivity main = AppDriver.openMainScreen();
		AppDriver.loadSample(main);
		// Eight seconds pass with no beacon heard, so there is no fix when the lock is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		main.mapFragment.lockCenter.performClick();
		assertEquals(main.getString(R.string.not_in_this_building), ShadowToast.getTextOfLatestToast());
		// Without a fix the lock is refused and the mode stays 0.
		assertEquals(0, MainActivity.floorMapView.getMode());
	}

	@Test
	public void theCameraButtonOpensAndReleasesTheCamera() throws Exception {
		MainActivity main = AppDriver.openMainScreen();
		MapFragment fragment = main.mapFragment;
		View button = fragment.rootView.findViewById(R.id.cameraButton);
		button.performClick();
		Camera camera = fragment.camera;
		assertNotNull(camera);
		SurfaceView preview = fragment.rootView.findViewById(R.id.svCamera);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// Turned upside down, the back camera's image is turned by 270 degrees.
		shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		// The fake holder calls no callbacks itself, so the surface change is delivered by hand to
		// recompute the orientation.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(preview.getHolder(), 0, 360, 360);
		}
		assertEquals(270, shadowOf(camera).getDisplayOrientation());

		pause(main);
		assertTrue("pausing releases the camera", shadowOf(camera).isReleased());
		resume(main);
		// Resuming opens a new Camera, so the field is read again.
		camera = fragment.camera;
		assertFalse("resuming reopens it", shadowOf(camera).isReleased());

		button.performClick();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(View.GONE, fragment.rootView.findViewById(R.id.svCamera).getVisibility());
	}
}
