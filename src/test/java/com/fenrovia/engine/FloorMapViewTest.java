package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenrovia.engine.geo.model.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * A floor of the sample building shown in a FloorMapView: it draws, and drags and pinches move the
 * map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorMapViewTest {
	private FloorMapView view;
	private MapFeature shop;
	private long time;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new FloorMapView(activity);
		activity.setContentView(view);
		// Runs the layout pass, so the view has a size before it is drawn or projected.
		ShadowLooper.idleMainLooper();
		MapManager manager = BuildingLoadTest.loadSample(activity);
		view.setSAILSEngine(manager);
		view.selectFloor("1F");
		shop = BuildingLoadTest.place(manager, "1F", "store", "Noodle Bar");
		// Event times start here and advance 50 ms per event in touch.
		time = SystemClock.uptimeMillis();
	}

	private Point screenOf(double latitude, double longitude) {
		return view.getProjection().toScreenPoint(new GeoPoint(latitude, longitude), null);
	}

	private void touch(int action, float... xy) {
		// xy holds one x, y pair per pointer; pointer ids are 0, 1, and so on.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		time += 50;
		// Down time equals event time; precision is 1 for x and y, and meta state, buttons,
		// device, edge flags, source and flags are all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void floorDrawsItsRegionsAndLabels() {
		// Needs the laid-out size; createBitmap throws for a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));

		// Halfway from a corner of the shop to its centre, away from its label: the store fill.
		MapPoint corner = (MapPoint) shop.points.get(0);
		// screenOf takes latitude first, so y goes before x; halfway between corner and centre
		// stays inside the shop.
		Point fill = screenOf((corner.y + shop.getCenterY()) / 2, (corner.x + shop.getCenterX()) / 2);
		int pixel = bitmap.getPixel(fill.x, fill.y);
		// Red above 230 and blue below 170 marks the store fill; the pixel's hex value is shown on
		// failure.
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 230 && Color.blue(pixel) < 170);

		// The label is written in dark brown at the shop's centre.
		Point label = screenOf(shop.getCenterY(), shop.getCenterX());
		int darkest = 255;
		// Searches a 51 by 17 pixel box, since the glyphs need not cover the centre pixel itself.
		for (int x = label.x - 25; x <= label.x + 25; x++) {
			for (int y = label.y - 8; y <= label.y + 8; y++) {
				darkest = Math.min(darkest, Color.red(bitmap.getPixel(x, y)));
			}
		}
		assertTrue("darkest " + darkest, darkest < 100);
	}

	@Test
	public void dragMovesAndPinchZoomsTheMap() {
		GeoPoint before = view.getMapViewPosition().getCenter();
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		touch(MotionEvent.ACTION_MOVE, 180, 200);
		touch(MotionEvent.ACTION_MOVE, 200, 200);
		touch(MotionEvent.ACTION_UP, 200, 200);
		GeoPoint after = view.getMapViewPosition().getCenter();
		// The map follows the finger east, so the centre moves west.
		assertTrue(after.longitude < before.longitude);
		assertEquals(before.latitude, after.latitude, 1e-9);

		byte zoom = view.getMapViewPosition().getZoomLevel();
		touch(MotionEvent.ACTION_DOWN, 110, 200);
		// The second finger goes down as pointer index 1, shifted into the action's pointer index
		// bits.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
		touch(MotionEvent.ACTION_MOVE, 110, 200, 210, 200);
		// The fingers move from 100 px apart to 200 and then 260 px, a spread of 2.6 times, which
		// must give exactly one more zoom level.
		touch(MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
		touch(MotionEvent.ACTION_MOVE, 30, 200, 290, 200);
		assertEquals(zoom + 1, view.getMapViewPosition().getZoomLevel());
	}
}
