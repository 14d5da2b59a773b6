package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A building folder loads through MapManager.loadMap: its floors and its places by category.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildingLoadTest {
	/**
	 * A relative path: the tests must run from the project directory.
	 */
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
		// Fails with the floor named instead of returning null.
		throw new AssertionError(name + " not on " + floor);
	}

	@Test
	public void buildingFolderLoadsFloorsAndPlaces() throws Exception {
		MapManager manager = loadSample(Robolectric.buildActivity(Activity.class).setup().get());

		assertEquals(Arrays.asList("1F", "2F"), manager.getPageNames());
		// Floors are sorted by index, which needs a floor to compare equal to itself.
		FloorMap floor = (FloorMap) manager.model.site.floors.get(0);
		assertEquals(0, floor.compareTo(floor));
		assertEquals(MapSourceType.Vector, manager.getPageType("1F"));
		// A place's label is the name of its floor.
		assertEquals("1F", place(manager, "1F", "store", "Noodle Bar").getLabel());
		// The sample has exactly one stair among the first floor's transfer places.
		assertEquals(1, manager.getPoints("1F", "transfer", "stair").size());
	}

	/** A fingerprint node may hold other elements beside its readings (B11 and B12 here). */
	@Test
	public void fingerprintNodesPassOverOtherElements() throws Exception {
		FloorMap floor = (FloorMap) loadSample(Robolectric.buildActivity(Activity.class).setup().get()).model.site.floors.get(0);
		// Cleared first, so the way read below is the only one, at index 0.
		floor.rssiTracks.clear();
		floor.readWays(new InputStreamReader(new ByteArrayInputStream(("<RSSFingerPrintList><way>"
				+ "<node type=\"BTLE\" lon=\"11.58\" lat=\"48.13\"><note/><ap id=\"264270545682689\" ssid=\"B11\" avgPow=\"-59\"/></node>"
				+ "<node type=\"BTLE\" lon=\"11.59\" lat=\"48.13\"><ap id=\"264270545682690\" ssid=\"B12\" avgPow=\"-60\"/></node>"
				+ "</way></RSSFingerPrintList>").getBytes())));
		List way = (List) floor.rssiTracks.get(0);
		// Both nodes are kept; the note element does not end or skip the first.
		assertEquals(2, way.size());
		// The note is not counted among the first node's readings.
		assertEquals(1, ((PositionMatcher) way.get(0)).referenceTags.size());
	}
}
