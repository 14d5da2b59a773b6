package com.fenrovia.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovia.StandIn;
import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.geo.model.GeoPoint;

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
 * Routes on the sample building from the cloud stand-in, planned through the banner's "take me there"
 * and the start/end panel, previewed (the test has no position) and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RouteTest {

	/** The colour NavigationHandler draws a previewed route in. */
	private static final int ROUTE = 0xFF85B038;

	/** The map_destination pin. */
	private static final int PIN = 0xFFF57C00;

	private MainActivity main;
	private View root;

	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	private void open() throws Exception {
		// Opens the main screen with the sample building loaded.
		main = AppDriver.openSample();
		root = main.mapFragment.rootView;
	}

	private void click(int id) {
		root.findViewById(id).performClick();
		// Lets the work each click posts run before the next step.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the start or end field and picks the place from the search results. */
	private void pick(int field, String name) {
		click(field);
		((EditText) root.findViewById(R.id.editTextSearch)).setText(name);
		ListView results = (ListView) root.findViewById(R.id.listViewSearch);
		// Clicks the first result, so the name given must rank its place first.
		results.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Starts the preview and lets the first ticks plan and draw it. */
	private void navigate() {
		click(R.id.navibutton);
		// One second of ticks to plan and draw the route.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * The Categories and lock buttons stand above the bottom panels, each above the next, so none
	 * hides another's text.
	 */
	private void assertButtonsAbove(View... panels) {
		int[] at = new int[2];
		int[] next = new int[2];
		// Each button restarts the chain: it lies above the first panel, which lies above the
		// next. For example, a button at y 1000 that is 96 px tall must end at or above the first
		// panel's top.
		for (int id : new int[] {R.id.functionButton, R.id.lockcenter}) {
			View upper = root.findViewById(id);
			for (View panel : panels) {
				upper.getLocationInWindow(at);
				panel.getLocationInWindow(next);
				int bottom = at[1] + upper.getHeight();
				assertTrue(bottom + " > " + next[1], bottom <= next[1]);
				upper = panel;
			}
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void assertNear(MapFeature place, GeoPoint p) {
		// 0.0001° is about 11 m of latitude and 7 m of longitude.
		assertEquals(place.getCenterX(), p.longitude, 0.0001);
		assertEquals(place.getCenterY(), p.latitude, 0.0001);
	}

	/** The kinds of transfer on the transfer pages. */
	private static String transfers() {
		StringBuilder kinds = new StringBuilder();
		for (Object info : MainActivity.navigationHandler.transferManager.transferInfos) {
			// The target page shows the destination, not a transfer, so it is left out.
			if (((TransferInfo) info).direction != SlidingTransferManager.TARGET) {
				kinds.append(((TransferInfo) info).node.subtitle).append(' ');
			}
		}
		return kinds.toString().trim();
	}

	@Test
	public void routeOnOneFloorIsDrawnBetweenTwoPlacesAndCancelRestoresTheScreen() throws Exception {
		open();
		// The upper floor opens first.
		MapFeature end = AppDriver.place("2F", "Toilets 2F");
		MapFeature start = AppDriver.place("2F", "Pizza Corner");

		// The tapped place becomes the end when the route panel opens.
		AppDriver.tap(AppDriver.toScreen(end));
		click(R.id.arrangepath);
		assertEquals(View.VISIBLE, MainActivity.startEndManager.getVisibility());
		assertEquals(4, main.mapFragment.navState);
		assertEquals(View.INVISIBLE, main.mapFragment.searchBar.getVisibility());
		assertEquals(end.getDisplayName(), text(root, R.id.endNameText));
		assertEquals(main.getString(R.string.set_start_point),
				text(root, R.id.startNameText));

		// The start field opens the search; closed empty, the next tap on the map gives the start.
		click(R.id.startNameText);
		assertTrue(MainActivity.searchPanel.isShowing());
		// Closing the search empty leaves the start unset, so the next map tap fills it.
		click(R.id.imageViewSearchCancel);
		AppDriver.tap(AppDriver.toScreen(start));
		assertEquals(start.getDisplayName(), text(root, R.id.startNameText));

		navigate();
		assertEquals(3, main.mapFragment.navState);
		assertEquals(View.INVISIBLE, MainActivity.startEndManager.getVisibility());
		assertEquals(View.VISIBLE, main.mapFragment.cancelNaviLayout.getVisibility());
		List route = MainActivity.navigationHandler.getRouteSegmentPoints();
		assertNear(start, (GeoPoint) route.get(0));
		assertNear(end, (GeoPoint) route.get(route.size() - 1));
		Bitmap drawn = AppDriver.render(MainActivity.floorMapView);
		// More than 200 pixels in the preview green show that the route is drawn.
		assertTrue(AppDriver.count(drawn, ROUTE) > 200);
		// The destination's pin, as in MainScreenTest.
		Point at = AppDriver.toScreen(end);
		// The pin's head lies 24 dp above the destination.
		assertEquals(PIN, drawn.getPixel(at.x, at.y - Math.round(24 * main.getResources().getDisplayMetrics().density)));

		click(R.id.cancelNaviLayout);
		assertEquals(0, main.mapFragment.navState);
		assertEquals(View.VISIBLE, main.mapFragment.searchBar.getVisibility());
		assertEquals(View.VISIBLE, main.mapFragment.floorLayout.getVisibility());
		assertEquals(View.INVISIBLE, main.mapFragment.cancelNaviLayout.getVisibility());
		assertEquals(View.INVISIBLE, main.mapFragment.slidingTransferLayout.getVisibility());
		// After cancelling, no pixel of the route is left.
		assertEquals(0, AppDriver.count(AppDriver.render(MainActivity.floorMapView), ROUTE));
	}

	@Test
	public void routeOverTwoFloorsShowsItsTransferPagesAndNoStairsAvoidsTheStairOrFails() throws Exception {
		open();
		MapFeature entrance = AppDriver.place("1F", "West Entrance");
		MapFeature toilets = AppDriver.place("2F", "Toilets 2F");

		((Spinner) root.findViewById(R.id.spinner)).setSelection(MainActivity.mapManager.getPageNames().indexOf("1F"));
		// Shows 1F first, so the entrance is on the map when it is tapped.
		ShadowLooper.idleMainLooper();
		// West Entrance becomes the end, the exchange makes it the start, the search gives the end.
		AppDriver.tap(AppDriver.toScreen(entrance));
		click(R.id.arrangepath);
		// Swaps the start and the end, so the tapped entrance becomes the start.
		click(R.id.exchange);
		assertEquals(entrance.getDisplayName(), text(root, R.id.startNameText));
		pick(R.id.endNameText, "Toilets 2F");
		assertEquals(toilets.getDisplayName(), text(root, R.id.endNameText));

		navigate();
		// One transfer, by stairs, between 1F and 2F.
		assertEquals("stair", transfers());
		assertEquals(View.VISIBLE, main.mapFragment.slidingTransferLayout.getVisibility());
		assertEquals("1F", MainActivity.floorMapView.getCurrentBrowseFloorName());
		assertButtonsAbove(main.mapFragment.slidingTransferLayout);

		// The second page is the destination on the upper floor.
		ViewPager pager = (ViewPager) MainActivity.navigationHandler.transferManager.getChildAt(0);
		// Two pages: the transfer up, then the destination.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(main.getString(R.string.up_remind), text(pager.getChildAt(0), R.id.updown_remind_text));
		assertEquals(MainActivity.mapManager.getPageTitle("2F"), text(pager.getChildAt(0), R.id.entirefloorname));
		pager.setCurrentItem(1);
		// Turning to the destination page switches the map to 2F.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("2F", MainActivity.floorMapView.getCurrentBrowseFloorName());
		List route = MainActivity.navigationHandler.getRouteSegmentPoints();
		assertNear(toilets, (GeoPoint) route.get(route.size() - 1));
		click(R.id.cancelNaviLayout);

		// No stairs: the same route takes another transfer, and the choice is kept.
		AppDriver.tap(AppDriver.toScreen(toilets));
		click(R.id.arrangepath);
		pick(R.id.startNameText, "West Entrance");
		((CheckBox) root.findViewById(R.id.noStairCheck)).setChecked(true);
		navigate();
		// Some transfer other than the stairs still joins the floors.
		assertTrue(transfers(), !transfers().isEmpty() && !transfers().contains("stair"));
		// The choice is kept in the activity's own preferences.
		assertTrue(main.getPreferences(0).getBoolean("noWalkStair", false));
		click(R.id.cancelNaviLayout);

		// Without stairs no route leaves the stairs: the route-fail panel shows, the choosing goes on.
		assertEquals("1F", MainActivity.floorMapView.getCurrentBrowseFloorName());
		// Starting at the stairs with stairs excluded, no route can leave.
		AppDriver.tap(AppDriver.toScreen(AppDriver.place("1F", "Stairs")));
		click(R.id.arrangepath);
		click(R.id.exchange);
		pick(R.id.endNameText, "Noodle Bar");
		navigate();
		assertEquals(View.VISIBLE, main.mapFragment.routeFailLayout.getVisibility());
		assertButtonsAbove(main.mapFragment.routeFailLayout, root.findViewById(R.id.frameLayoutNotification));
		assertEquals(View.VISIBLE, MainActivity.startEndManager.getVisibility());
		assertEquals(4, main.mapFragment.navState);
		// The fail panel hides itself after a while.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, main.mapFragment.routeFailLayout.getVisibility());
	}
}
