package com.fenrovia.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovia.StandIn;
import com.fenrovia.engine.MapFeature;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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

	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	/** The number of places on the floor whose regions hold the point. */
	private static int placesAt(String floor, double longitude, double latitude) {
		int count = 0;
		// A region nested in another, such as a room in a hall, makes a point count twice.
		for (Object item : MainActivity.mapManager.getPageItems(floor)) {
			if (((MapFeature) item).containsPoint(longitude, latitude)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void showsTheFloorsAndMarksATappedPlace() throws Exception {
		MainActivity main = AppDriver.openMainScreen();
		MapFragment fragment = main.mapFragment;
		AppDriver.loadSample(main);

		List<String> floors = MainActivity.mapManager.getPageNames();
		Spinner spinner = (Spinner) fragment.rootView.findViewById(R.id.spinner);
		// The first page name is the floor the map opens on.
		assertEquals(floors.get(0), MainActivity.floorMapView.getCurrentBrowseFloorName());
		assertEquals(MainActivity.mapManager.getPageTitle(floors.get(0)),
				((TextView) spinner.getSelectedView()).getText().toString());
		// Kept to show that the next floor draws differently.
		Bitmap firstFloor = AppDriver.render(MainActivity.floorMapView);

		spinner.setSelection(1);
		ShadowLooper.idleMainLooper();
		String floor = floors.get(1);
		assertEquals(floor, MainActivity.floorMapView.getCurrentBrowseFloorName());
		assertEquals(MainActivity.mapManager.getPageTitle(floor),
				((TextView) spinner.getSelectedView()).getText().toString());
		// sameAs compares pixels, so switching floors must change the drawing.
		assertFalse(firstFloor.sameAs(AppDriver.render(MainActivity.floorMapView)));

		// A named place whose centre lies in no other region, so a tap there hits only it.
		MapFeature place = null;
		for (Object item : MainActivity.mapManager.getPageItems(floor)) {
			MapFeature f = (MapFeature) item;
			// Counting exactly one region means a tap at this centre can pick no other place.
			if (f.name != null && placesAt(floor, f.getCenterX(), f.getCenterY()) == 1) {
				place = f;
				break;
			}
		}
		assertNotNull(place);
		Point at = AppDriver.toScreen(place);
		// A point inside the head of a pin standing on the place.
		int headX = at.x;
		// 24 dp above the place lies in the pin's head; at xhdpi (density 2) that is 48 px.
		int headY = at.y - Math.round(24 * main.getResources().getDisplayMetrics().density);
		assertNotEquals(PIN, AppDriver.render(MainActivity.floorMapView).getPixel(headX, headY));

		AppDriver.tap(at);
		View banner = fragment.rootView.findViewById(R.id.frameLayoutNotification);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(place.getDisplayName(),
				((TextView) banner.findViewById(R.id.textViewMainNotify)).getText().toString());
		assertEquals(PIN, AppDriver.render(MainActivity.floorMapView).getPixel(headX, headY));

		// The map's corner lies outside the building: a tap there clears the pin and the banner.
		Point corner = new Point(5, MainActivity.floorMapView.getHeight() - 5);
		AppDriver.tap(corner);
		assertNotEquals(PIN, AppDriver.render(MainActivity.floorMapView).getPixel(headX, headY));
		// The banner is checked only after a second, a drawn frame and a further idle.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppDriver.render(fragment.rootView);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, banner.getVisibility());
	}
}
