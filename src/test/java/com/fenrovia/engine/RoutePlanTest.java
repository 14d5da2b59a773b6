package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * MapManager.planRoute between places on the sample's two floors, which are joined by a stair, an
 * escalator and an elevator.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanTest {
	/**
	 * styleMode is static, so a mode set by one test would otherwise carry into every later route
	 * plan in the same run.
	 */
	@After
	public void anyTransfer() {
		NavigationController.styleMode = 0;
	}

	/** The kinds of transfer regions the route passes, in order. */
	static List<String> transfers(RouteResult route) {
		// Each kind is listed once, in the order first met, so a transfer region spread over
		// several steps counts once; steps without a region are skipped.
		List<String> kinds = new ArrayList<String>();
		for (Object step : route.getPoints()) {
			MapFeature region = ((MapPoint) step).location;
			if (region != null && "transfer".equals(region.titleExtra) && !kinds.contains(region.subtitle)) {
				kinds.add(region.subtitle);
			}
		}
		return kinds;
	}

	@Test
	public void routeBetweenFloorsTakesATransferAndNoStairsModeAvoidsTheStair() throws Exception {
		MapManager manager = BuildingLoadTest.loadSample(Robolectric.buildActivity(Activity.class).setup().get());
		// Both places lie next to the stairs at the west end.
		MapFeature noodles = BuildingLoadTest.place(manager, "1F", "store", "Noodle Bar");
		MapFeature pizza = BuildingLoadTest.place(manager, "2F", "store", "Pizza Corner");

		RouteResult route = manager.planRoute(noodles, pizza);
		assertTrue(route.found);
		// Metres at map_scale 1; the building is about 60 m long.
		assertTrue("length " + route.getTotalDistance(), route.getTotalDistance() > 0 && route.getTotalDistance() < 100);
		assertEquals("[stair]", transfers(route).toString());
		// Every step is labelled with the floor name the map view compares, 1F then 2F.
		List<String> floors = new ArrayList<String>();
		for (Object step : route.getPoints()) {
			if (!floors.contains(((MapPoint) step).label)) {
				floors.add(((MapPoint) step).label);
			}
		}
		assertEquals("[1F, 2F]", floors.toString());

		// What NavigationController.setStyleMode(4) does: anything but stairs, and plan afresh.
		NavigationController.styleMode = 4;
		manager.clearSelection();
		RouteResult detour = manager.planRoute(noodles, pizza);
		assertTrue(detour.found);
		assertEquals(1, transfers(detour).size());
		assertTrue(transfers(detour).toString(), !transfers(detour).contains("stair"));
		// The detour avoids the stair, so it must be longer than the stair route, yet it still
		// stays under the 100 m bound for a building about 60 m long.
		assertTrue(detour.getTotalDistance() > route.getTotalDistance() && detour.getTotalDistance() < 100);
	}
}
