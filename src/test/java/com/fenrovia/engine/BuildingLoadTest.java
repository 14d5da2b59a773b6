package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A building folder loads through MapManager.loadMap: its floors, its places by category and the
 * path graph that routes between floors.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildingLoadTest {
	static final File SAMPLE = new File("stubs/cloud/data/sample");

	static MapManager loadSample(Activity activity) throws Exception {
		MapManager manager = new MapManager(activity);
		manager.loadMap(SAMPLE);
		return manager;
	}

	static MapFeature place(MapManager manager, String floor, String group, String name) {
		for (MapFeature feature : manager.getPoints(floor, group, null)) {
			if (name.equals(feature.name)) {
				return feature;
			}
		}
		throw new AssertionError(name + " not on " + floor);
	}

	@Test
	public void buildingFolderLoadsFloorsPlacesAndPaths() throws Exception {
		MapManager manager = loadSample(Robolectric.buildActivity(Activity.class).setup().get());

		assertEquals(Arrays.asList("1F", "2F"), manager.getPageNames());
		assertEquals(MapSourceType.Vector, manager.getPageType("1F"));
		MapFeature noodles = place(manager, "1F", "store", "Noodle Bar");
		MapFeature pizza = place(manager, "2F", "store", "Pizza Corner");
		assertEquals("1F", noodles.getLabel());
		assertEquals(1, manager.getPoints("1F", "transfer", "stair").size());

		// Only a path graph linked to the places routes from a shop on one floor to one on the other,
		// and its steps are labelled with the floor names the map view compares.
		RouteResult route = manager.planRoute(noodles, pizza);
		assertTrue(route.found);
		List<String> floors = new ArrayList<String>();
		for (Object step : route.getPoints()) {
			String floor = ((MapPoint) step).label;
			assertNotNull(floor);
			if (!floors.contains(floor)) {
				floors.add(floor);
			}
		}
		assertEquals(Arrays.asList("1F", "2F"), floors);
	}
}
