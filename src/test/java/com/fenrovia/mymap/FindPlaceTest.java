package com.fenrovia.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovia.StandIn;
import com.fenrovia.engine.MapFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding a place in the sample building: the category menu, the exit list and the search panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FindPlaceTest {

	private MainActivity main;
	private MapFragment fragment;

	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	private void open() throws Exception {
		main = AppDriver.openSample();
		fragment = main.mapFragment;
	}

	/** Lets animations and the delayed fit run, and draws the map so its markers can be hit. */
	private void settle() {
		// Three seconds of main-looper time covers the animations and the delayed fit; rendering
		// gives the markers the positions that hit tests use.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		AppDriver.render(fragment.rootView);
		ShadowLooper.idleMainLooper();
	}

	private static void clickLabel(View root, String label) {
		List<View> found = new ArrayList<View>();
		root.findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		// Climbs from the first view whose text matches to the nearest ancestor with a click
		// listener, since the label is usually inside a clickable cell.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private String bannerTitle() {
		return ((TextView) fragment.rootView.findViewById(R.id.textViewMainNotify)).getText().toString();
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((MapFeature) list.getAdapter().getItem(i)).getDisplayName());
		}
		return names;
	}

	@Test
	public void aCategoryMarksItsPlacesAndOneBecomesTheDestination() throws Exception {
		open();
		View menu = fragment.rootView.findViewById(R.id.frameLayoutFunction);
		View button = fragment.rootView.findViewById(R.id.functionButton);
		// The menu starts INVISIBLE, not GONE, and the button toggles it.
		assertEquals(View.INVISIBLE, menu.getVisibility());
		button.performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		button.performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());

		button.performClick();
		clickLabel(menu, main.getString(R.string.shopping));
		assertEquals(View.INVISIBLE, menu.getVisibility());
		// Two shops on each floor are marked; the browsed (upper, listed first) floor's two are fitted in view.
		assertEquals("2F", MainActivity.floorMapView.getCurrentBrowseFloorName());
		assertEquals("4 results", bannerTitle());
		settle();
		MapFeature fashion = AppDriver.place("2F", "Fashion Outlet");
		MapFeature toys = AppDriver.place("2F", "Toy Box");
		View map = MainActivity.floorMapView;
		// The fitted centre must match within 1e-5 degrees.
		assertEquals(48.1351805, MainActivity.floorMapView.getMapViewPosition().getCenter().latitude, 1e-5);
		assertEquals(11.5804705, MainActivity.floorMapView.getMapViewPosition().getCenter().longitude, 1e-5);
		for (MapFeature shop : new MapFeature[] { fashion, toys }) {
			Point at = AppDriver.toScreen(shop);
			assertTrue(shop.name + " is out of view", at.x > 0 && at.x < map.getWidth() && at.y > 0 && at.y < map.getHeight());
		}

		Point at = AppDriver.toScreen(toys);
		// The tap is 12 dp above the place's centre, where its marker is drawn; at xhdpi density 2
		// that is 24 px.
		at.y -= Math.round(12 * main.getResources().getDisplayMetrics().density);
		AppDriver.tap(at);
		assertEquals("Toy Box", bannerTitle());
		assertSame(toys, MainActivity.startEndManager.getEnd());
		// Choosing a destination moves navState to 2.
		assertEquals(2, fragment.navState);

		// No ATM on the upper floor: the toast says so, the one on the ground floor is still counted.
		button.performClick();
		clickLabel(menu, main.getString(R.string.atm));
		// The toast reflects the browsed floor, while the banner counts across floors.
		assertEquals("No ATM on this floor", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals("1 results", bannerTitle());
	}

	@Test
	public void theExitListShowsAnExitOnItsFloor() throws Exception {
		open();
		fragment.rootView.findViewById(R.id.functionButton).performClick();
		clickLabel(fragment.rootView.findViewById(R.id.frameLayoutFunction), main.getString(R.string.exit));
		View frame = fragment.rootView.findViewById(R.id.frameLayoutList);
		assertEquals(View.VISIBLE, frame.getVisibility());
		settle();
		ExpandableListView list = fragment.expandableList;
		// Upper floor first: Car Park Bridge; then the ground floor's two entrances.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));

		list.expandGroup(1);
		settle();
		// The flat position counts every row of the list, but getChildAt indexes only the visible
		// children, so the first visible position is subtracted.
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
		settle();
		MapFeature entrance = AppDriver.place("1F", "West Entrance");
		assertEquals(View.INVISIBLE, frame.getVisibility());
		assertEquals("1F", MainActivity.floorMapView.getCurrentBrowseFloorName());
		assertEquals(20, MainActivity.floorMapView.getMapViewPosition().getZoomLevel());
		assertEquals("West Entrance", bannerTitle());
		Point at = AppDriver.toScreen(entrance);
		at.y -= Math.round(12 * main.getResources().getDisplayMetrics().density);
		// Only the entrance's marker is at that point.
		assertEquals(Arrays.asList(entrance), MainActivity.floorMapView.getMarkerManager().getMarkersAt(at.x, at.y));

		// A tap on the list's title closes it again.
		fragment.rootView.findViewById(R.id.functionButton).performClick();
		clickLabel(fragment.rootView.findViewById(R.id.frameLayoutFunction), main.getString(R.string.exit));
		assertEquals(View.VISIBLE, frame.getVisibility());
		fragment.rootView.findViewById(R.id.linearLayoutListTitle).performClick();
		settle();
		assertEquals(View.INVISIBLE, frame.getVisibility());
	}

	@Test
	public void searchByNameShowsTheChosenPlace() throws Exception {
		open();
		View panel = fragment.rootView.findViewById(R.id.frameLayoutSearch);
		fragment.searchBar.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Back first closes the search panel rather than leaving the screen.
		main.onBackPressed();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		fragment.searchBar.performClick();

		((EditText) panel.findViewById(R.id.editTextSearch)).setText("bar");
		ListView results = (ListView) panel.findViewById(R.id.listViewSearch);
		// Results come upper floor first: Sushi Bar and Juice Bar are on 2F, and Noodle Bar is on
		// 1F.
		assertEquals(Arrays.asList("Sushi Bar", "Juice Bar", "Noodle Bar"), names(results));
		settle();
		// Clicks the third row, Noodle Bar.
		results.performItemClick(results.getChildAt(2), 2, 2);
		settle();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals("1F", MainActivity.floorMapView.getCurrentBrowseFloorName());
		assertEquals("Noodle Bar", bannerTitle());
		// The destination is the very object the floor's page items hold, not a copy.
		assertSame(AppDriver.place("1F", "Noodle Bar"), MainActivity.startEndManager.getEnd());
	}

	@Test
	public void anEmptyQueryListsEveryPlaceByFloorUnderTheCategories() throws Exception {
		open();
		View panel = fragment.rootView.findViewById(R.id.frameLayoutSearch);
		fragment.searchBar.performClick();
		EditText field = (EditText) panel.findViewById(R.id.editTextSearch);
		field.setText("toy");
		// Typing hides the floor list; the cancel button clears both the field and the results,
		// and the floor list shows again.
		assertEquals(View.GONE, panel.findViewById(R.id.expandableListView).getVisibility());
		panel.findViewById(R.id.imageViewSearchCancel).performClick();
		assertEquals("", field.getText().toString());
		assertEquals(0, ((ListView) panel.findViewById(R.id.listViewSearch)).getAdapter().getCount());

		ExpandableListView floors = (ExpandableListView) panel.findViewById(R.id.expandableListView);
		assertEquals(View.VISIBLE, floors.getVisibility());
		RouteListAdapter adapter = MainActivity.searchPanel.groupAdapter;
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Upper Floor", ((Map) adapter.getGroup(0)).get("group"));
		List<String> upper = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(0); i++) {
			upper.add(((MapFeature) ((Map) adapter.getChild(0, i)).get("child")).getDisplayName());
		}
		assertTrue(upper.toString(), upper.containsAll(Arrays.asList("Car Park Bridge", "Pizza Corner", "Sushi Bar",
				"Juice Bar", "Fashion Outlet", "Toy Box", "Toilets 2F", "Management Office")));
		// Noodle Bar is on 1F, so it must not appear under the upper floor.
		assertFalse(upper.contains("Noodle Bar"));

		// The category grid heads the list and works as the menu does.
		settle();
		clickLabel(floors, main.getString(R.string.toilet));
		settle();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals("2 results", bannerTitle());
		// A category leaves navState at 1, while picking a destination sets it to 2.
		assertEquals(1, fragment.navState);
	}
}
