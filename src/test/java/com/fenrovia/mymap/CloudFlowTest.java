package com.fenrovia.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovia.StandIn;
import com.fenrovia.floormap.Building;
import com.fenrovia.floormap.MapClient;
import com.fenrovia.sailscloud.SignInActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The cloud flow against the stand-in (stubs/cloud/CloudStub.java, account demo/demo): sign in, pick
 * the sample building, see its map, and open it again at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudFlowTest {

	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	@Test
	public void signsInPicksTheSampleAndOpensItAgainFromTheCache() throws Exception {
		MainActivity main = AppDriver.openMainScreen();
		// No account is saved yet, so the main screen asks for sign-in with request code 1.
		Intent request = AppDriver.signInRequest(main);
		assertEquals(SignInActivity.class.getName(), request.getComponent().getClassName());

		SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, request).setup().get();
		// A wrong password leaves the screen open and shows the message, so the same screen can be
		// used again.
		assertEquals("Incorrect username or password!!", AppDriver.signIn(screen, "demo", "wrong"));
		assertFalse(screen.isFinishing());
		AppDriver.signIn(screen, "demo", "demo");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// Hands the OK result back to the main screen as the sign-in screen's return, which fills
		// the building list.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		ListView list = main.mapFragment.cloudPicker.buildingList;
		AppDriver.waitForRows(list, 1);
		// Passing a null convertView builds a fresh row, so its texts are the adapter's own.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Sample building", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("A small two-floor building for trying the app",
				((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		list.performItemClick(row, 0, 0);
		ShadowLooper.idleMainLooper();
		// Picking a building closes the picker before the map loads.
		assertFalse(main.mapFragment.cloudPicker.isShowing());
		AppDriver.waitWhileShowing(main.mapFragment.loadingDialog);
		String firstFloor = MainActivity.mapManager.getPageNames().get(0);
		assertEquals(firstFloor, MainActivity.floorMapView.getCurrentBrowseFloorName());
		// The map is extracted under files/SAILSMap, then the building id, then one folder per
		// floor.
		assertTrue(new File(main.getFilesDir(), "SAILSMap/sample/1F/rss.xml").isFile());

		// Extracting a downloaded map wipes the building's folder, so this file shows whether it did.
		File mark = new File(main.getFilesDir(), "SAILSMap/sample/mark");
		assertTrue(mark.createNewFile());
		// A second MainActivity built without an intent acts as the next start. Because the saved
		// building opens directly, no picker is made.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(again.mapFragment.cloudPicker);
		AppDriver.waitWhileShowing(again.mapFragment.loadingDialog);
		assertEquals(firstFloor, MainActivity.floorMapView.getCurrentBrowseFloorName());
		// The mark survives only if the map opened from the cached folder and was not extracted
		// again.
		assertTrue(mark.exists());
	}

	/** The account as SignInActivity saves it once the cloud accepted it. */
	private static void signedIn() {
		// commit writes synchronously, so the activity built next reads the account.
		prefs("signin").edit().putString("username", "demo").putString("password", "demo").commit();
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	@Test
	public void thePickerExplainsBuildingsWithoutAMapAndReloadsWhenPulled() throws Exception {
		signedIn();
		MainActivity main = AppDriver.openMainScreen();
		com.fenrovia.sailscloud.BuildingPicker picker = main.mapFragment.cloudPicker;
		AppDriver.waitForRows(picker.buildingList, 1);

		// noFloors has upFloor unset, and noZip has floors but no mapZipUrl. Each pick shows a
		// dialog titled with its reason, and the picker stays open.
		Building noFloors = new Building();
		noFloors.name = "No floors";
		Building noZip = new Building();
		noZip.name = "No zip";
		noZip.upFloor = 1;
		picker.setBuildings(Arrays.asList(noFloors, noZip));
		picker.buildingList.performItemClick(null, 0, 0);
		assertEquals(main.getString(R.string.no_floor_tilte),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		picker.buildingList.performItemClick(null, 1, 0);
		assertEquals(main.getString(R.string.no_building_mapzip),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(picker.isShowing());

		// A pull from the top of the list.
		long t = SystemClock.uptimeMillis();
		// Presses at y 5 near the list's top, then moves in 20 px steps from 25 to 585 (29 moves),
		// then lifts at 600, far enough to start a refresh.
		picker.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int y = 25; y < 600; y += 20) {
			picker.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		picker.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 50, 600, 0));
		AppDriver.waitForRows(picker.buildingList, 1);
		// Once the reload has brought back its one row, the spinner must have stopped.
		assertFalse(picker.refreshLayout.isRefreshing());
	}

	@Test
	public void aSavedBuildingTheCloudNoLongerHasClosesTheLoadingDialog() throws Exception {
		StandIn.pointClients();
		// Logs in first so getToken has a token to save, as a past session would have.
		MapClient.login("demo", "demo");
		signedIn();
		// The saved id is one the cloud does not have, and the saved token makes the start skip
		// the picker.
		prefs("saved_cloud_building").edit().putString("buildingID", "gone").commit();
		prefs("user_token").edit().putString("token", MapClient.getToken()).commit();
		MainActivity main = AppDriver.openMainScreen();
		assertNull(main.mapFragment.cloudPicker);
		// Closed by LocateCallback.onFailure once the cloud answers 404.
		AppDriver.waitWhileShowing(main.mapFragment.loadingDialog);
	}
}
