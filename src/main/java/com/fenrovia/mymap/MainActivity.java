package com.fenrovia.mymap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.fenrovia.engine.FloorMapView;
import com.fenrovia.engine.MapManager;
import com.fenrovia.floormap.MapClient;
import com.fenrovia.floormap.Session;

/**
 * The main screen: its layout holds the container that MapFragment goes into.
 * The fragment builds the engine, the map view and the panels and stores them
 * here, where its listeners find them.
 */
public class MainActivity extends Activity {

	/**
	 * The engine; MapFragment makes a new one with each view it creates.
	 */
	static MapManager mapManager;

	/**
	 * The map view shown by MapFragment.
	 */
	static FloorMapView floorMapView;

	/**
	 * Drives the drawn route while navigating or previewing.
	 */
	static NavigationHandler navigationHandler;

	/**
	 * The panel for choosing a route's start and end.
	 */
	static StartEndManager startEndManager;

	/**
	 * The panel for searching places by name or floor.
	 */
	static SearchPanel searchPanel;

	/**
	 * The group and subgroup of the category last chosen from the function menu.
	 */
	static String category;
	/**
	 * Both are plain statics, so they outlive this activity instance.
	 */
	static String subCategory;

	/**
	 * Sent to the map server in place of a cloud token when the cloud gave none.
	 */
	static String defaultMapName = "MyMap";

	/**
	 * Set by the fragment when it creates its view.
	 */
	MapFragment mapFragment;

	/**
	 * The cloud client holding the building list and the chosen building.
	 */
	MapClient mapClient;

	/**
	 * Called from the map loading thread, so the text only goes to the log.
	 */
	static void setStatusText(String text) {
		// Logging needs no UI thread, so any thread may call this.
		Log.i("MainActivity", text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mapClient = new MapClient(this);
		// The client signs in with the credentials SignInActivity saved; without them the fragment
		// asks for them first.
		SharedPreferences signin = getSharedPreferences("signin", MODE_PRIVATE);
		// An empty saved username means nobody signed in yet; the password is only read with it.
		if (!signin.getString("username", "").equals("")) {
			mapClient.setSession(new Session(signin.getString("username", ""), signin.getString("password", "")));
		}

		// On a restart the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new MapFragment()).commit();
		}
	}

	/**
	 * Back closes the search panel or the destination list before it leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		// Each press closes one layer: the search panel first, then the destination list, then the
		// screen.
		if (searchPanel.isShowing()) {
			searchPanel.dismiss();
		} else if (mapFragment.listShown) {
			mapFragment.hideRouteList();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sets the fragment's navigation state: 3 while a route is followed, 0
	 * when it stops. A route that could not be planned stops with the
	 * start/end panel still open, where choosing goes on in state 4.
	 */
	void setPanelState(int state) {
		// Leaving state 0 here would let map taps stop choosing while the start/end panel is still
		// open.
		if (state == 0 && startEndManager.getVisibility() == View.VISIBLE) {
			state = 4;
		}
		mapFragment.navState = state;
		// The banner lies over the transfer panel at the bottom of the screen.
		if (state == 3) {
			mapFragment.notifyBanner.hideInfo();
		}
	}

	/**
	 * The camera button's click (android:onClick in fragment_main): turns the
	 * fragment's camera view on or off.
	 */
	public void toggleCamera(View view) {
		// The fragment's flag decides, so the button and the camera stay in step.
		if (mapFragment.cameraActive) {
			mapFragment.stopCamera();
		} else {
			mapFragment.startCamera();
		}
	}

	/**
	 * Shows or hides the search bar and the floor switch, which the start/end
	 * panel covers while it is open; while they are hidden, taps on the map
	 * choose the start and end (state 4).
	 */
	void setControlsVisibility(int visibility) {
		mapFragment.searchBar.setVisibility(visibility);
		mapFragment.floorLayout.setVisibility(visibility);
		// Hidden controls mean the start/end panel is open, so taps on the map choose (4); shown
		// controls mean state 0.
		mapFragment.navState = visibility == View.VISIBLE ? 0 : 4;
	}
}
