package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.fenrovia.engine.overlay.DisplayScale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * APIs for loading maps, navigation, etc.
 * 
 */
public class MapManager implements Serializable {
	
	/**
	 * Shared by every instance and by the helper classes; each new MapManager replaces it, so the
	 * last constructed instance decides which context is used.
	 */
	static Context appContext;
	public static final String mapDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SAILSMap";
	static final String sdkVersion = Float.toString(1.5f);
	private boolean loaded = false;
	private boolean reverseOrder = false;
	private String cloudName = "sails_cloud";
	FloorMapView tracker = null;
	private TimeoutListener bleListener = null;
	public PositioningEngine model;
	final BuildingClient downloader;

	/**
	 * Sets the static context before building the engine and downloader, which both receive it,
	 * and publishes the display density for drawing code.
	 */
	public MapManager(Context applicationContext) {
		appContext = applicationContext;
		model = new PositioningEngine(appContext);
		downloader = new BuildingClient(appContext);
		
		DisplayMetrics metrics = applicationContext.getResources().getDisplayMetrics();
		DisplayScale.density = metrics.density;
	}
	

	/**
	 * Reads line by line and appends "\n" after each line, so the result always ends with a
	 * newline when the input has any lines; version comparisons depend on this.
	 */
	private static String readStream(InputStream is) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    reader.close();
	    return sb.toString();
	}
	
	/**
	 * Unpacks into the app's private files directory under SAILSMap/<buildingId>, wiping that
	 * folder first. Failures are only printed, so callers cannot tell whether extraction worked.
	 */
	public static void extractMap(File file, String buildingId) {
		File destPath = new File(appContext.getFilesDir(),"SAILSMap/" + buildingId);
		try {
			ZipInputStream inStream = new ZipInputStream(new FileInputStream(file));
			ZipExtractor extractor = new ZipExtractor();
			extractor.extract(inStream, destPath, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs the cache load on a new thread, so listener callbacks arrive off the calling thread.
	 */
	void loadCachedMapAsync(String buildingId, LoadListener listener) {
		new Thread(new CacheLoadTask(this, buildingId, listener)).start();
	}
	
	/**
	 * Returns true only if the text was written and the writer was closed without error. The
	 * finally block closes again, which covers the case where write throws before the first close.
	 */
	static boolean writeFile(String text, File path) {
		boolean success = false;
		FileWriter writer = null;
		try {
			writer = new FileWriter(path);
			writer.write(text);
			writer.close();
			success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Returns an empty string on any error, including a missing file, so callers cannot tell an
	 * empty file from a failed read.
	 */
	static String readFile(File path) {
		String result = "";
		FileInputStream reader = null;
		try {
			reader = new FileInputStream(path);
			result = readStream(reader);
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			result = "";
		}
		return result;
	}

	/**
	 * Matches on dirName; returns null when no site is loaded or no floor matches.
	 */
	private FloorMap findPageByName(String name) {
		if (model == null || model.site == null) return null;
		for (FloorMap floor : model.site.floors) {
			if (floor.dirName.equals(name)) return floor;
		}
		return null;
	}
	
	private boolean isNetworkConnected() {
		boolean result = false;
		if (appContext == null) {
			return result;
		} else {
			ConnectivityManager mgr = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mgr.getActiveNetworkInfo();
			result = (info != null && info.isConnectedOrConnecting());
			return result;
		}	
	}
	
	
	double computeDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
		return this.model.scaledDistance(latitude1, longitude1, latitude2, longitude2);
	}

	/**
	 * Get current map tracking flags and options
	 * @return bitmask of enabled flags
	 */
	public int getFlags() {
		return model.mode;
	}
	
	/**
	 * Query the direction to a particular point from current location
	 * @return a direction to the point
	 */
	public RouteResult planRoute(MapFeature item) {
		return planRoute(item, false);
	}
		
	/**
	 * Query the direction between two specific points (does not depend on current position)
	 * @return a direction between the two points
	 */
	public RouteResult planRoute(MapFeature current, MapFeature item) {
		return planRoute(current, item, false);
	}
	
	/**
	 * The length is truncated to int, so for example a path of 12.9 units reports 12. A null
	 * endpoint or no path gives a failed result with length 0.
	 */
	public RouteResult planRoute(MapFeature current, MapFeature item, boolean searchRoom) {
		RouteResult result;
		if (current == null || item == null) {
			result = new RouteResult(false, 0);
		} else {
			List<MapPoint> path = this.model.site.computePath(current.getCenterX(), current.getCenterY(), current.floor, item, searchRoom);
			if (path == null) {
				result = new RouteResult(false, 0);
			} else {
				double length = this.model.site.pathLength(path);
				result = new RouteResult(true, (int)length);
				result.pathPoints = path;
			}
		}
		return result;
	}
	
	/**
	 * Routes from the engine's current coordinates and current floor node, so the result depends
	 * on the latest position fix.
	 */
	public RouteResult planRoute(MapFeature item, boolean searchRoom) {
		RouteResult result;
		List<MapPoint> path =  this.model.site.computePath(this.model.getLatitude(), this.model.getLongitude(), model.currentFloorNode, item, searchRoom);
		if (path == null) {
			result = new RouteResult(false, 0);		
		} else {
			double length = this.model.site.pathLength(path);
			result = new RouteResult(true, (int)length);
			result.pathPoints = path;
		}
		return result;
	}
	
	/**
	 * Give a name of a map page, get its map source type
	 * @param name A string identifying a map page
	 * @return A specific type of map
	 */
	public MapSourceType getPageType(String name) {
		// Vector is checked before JPG, so a floor with both files reports Vector.
		MapSourceType result = MapSourceType.VOID;
		if (model == null || model.site == null) return result;
		FloorMap selected = null;
		for (FloorMap floor : model.site.floors) {
			if (floor.dirName.equals(name)) {
				selected = floor;
				break;
			}
		}
		if (selected == null) {
			return result;
		} else if (selected.vectorMapFile != null) {
			return MapSourceType.Vector;
		} else if (selected.jpgMapFile != null) {
			return MapSourceType.JPG;
		}
		return result;
	}

	/**
	 * Get the list of points inside a page of this map
	 * @param page Database name of a map page
	 * @param group ID of a category of map points
	 * @param subgroup ID of a subcategory of map points
	 * @return A list of map points that meet the criteria.
	 */
	public List<MapFeature> getPoints(String page, String group, String subgroup) {
		// Returns null for a null group, an unknown page or an unknown group name. With no
		// subgroup it returns the floor's own list rather than a copy; with a subgroup it returns
		// a new filtered list.
		List<MapFeature> result = null;
		if (group == null) return result;
		
		FloorMap selected = findPageByName(page);
		List<MapFeature> filtered = new ArrayList<MapFeature>();
		if (selected == null) return result;
		
		if (group.equals("facility")) {
			if (subgroup == null) {
				result = selected.facilities;
			} else {
				for (MapFeature facility : selected.facilities) {
					if (facility.subtitle != null && facility.subtitle.equals(subgroup)) {
						filtered.add(facility);
					}
				}
				result = filtered;
			}
		} else if (group.equals("building")) {
			if (subgroup == null) {
				result = selected.buildings;
			} else {
				for (MapFeature facility : selected.buildings) {
					if (facility.subtitle != null && facility.subtitle.equals(subgroup)) {
						filtered.add(facility);
					}
				}
				result = filtered;
			}
		} else if (group.equals("store")){
			if (subgroup == null) {
				result = selected.stores;
			} else {
				for (MapFeature facility : selected.stores) {
					if (facility.subtitle != null && facility.subtitle.equals(subgroup)) {
						filtered.add(facility);
					}
				}
				result = filtered;
			}
		} else if (group.equals("gateway")) {
			if (subgroup == null) {
				result = selected.gateways;
			} else {
				for (MapFeature facility : selected.gateways) {
					if (facility.subtitle != null && facility.subtitle.equals(subgroup)) {
						filtered.add(facility);
					}
				}
				result = filtered;
			}
		} else if (group.equals("transfer")) {
			if (subgroup == null) {
				result = selected.transfers;
			} else {
				for (MapFeature facility : selected.transfers) {
					if (facility.subtitle != null && facility.subtitle.equals(subgroup)) {
						filtered.add(facility);
					}
				}
				result = filtered;
			}
		}
		return result;
	}

	/**
	 * Set current map tracking flags and options.
	 * @param params bitmask of enabled flags
	 */	
	public void setFlags(int params) {
		this.model.setMode(params);
	}
	
	public void setPositionListener(PositionListener listener) {
		this.model.positionListener = listener;
	}
	
	public void setMessageListener(MessageListener listener) {
		this.model.messageListener = listener;
	}
	
	public void setReadyListener(ReadyListener callback) {
		this.model.overlay = callback;
	}

	
	/**
	 * Specify a name of a local map file and load it into RAM
	 * @param path An existing file pointing to the map
	 * @throws XmlPullParserException 
	 */
	public void loadMap(File path) throws IOException, XmlPullParserException {
		// Cleared first so the flag stays false if any step below throws.
		loaded = false;
		//load the latest map from file system
		this.model.loadBuildingIndex(path);
		//load list of beacons from file system
		this.model.loadBeaconList(path);
		// The merged lists are rebuilt from scratch on every load so that stale entries from a
		// previous map do not remain.
		this.model.site.beacons.clear();
		this.model.site.connectors.clear();
		//merge all beacon APs
		for (FloorMap floor : model.site.floors) {
			for (BssidKey ap : (List<BssidKey>) floor.wifiAps) {
				int index = Collections.binarySearch(model.site.beacons, ap);
				if (index < 0) {
					model.site.beacons.add(-index - 1, ap);
				}
				if (index >= 0 && ((BssidKey) model.site.beacons.get(index)).level < ap.level) {
					model.site.beacons.remove(index);
					model.site.beacons.add(index, ap);
				}
			}
		}
		
		//merge all BLE APs
		for (FloorMap floor : model.site.floors) {
			for (Beacon beacon : floor.btAps) {
				int index = Collections.binarySearch(model.site.connectors, beacon, new BeaconKeyComparator());
				if (index < 0) {
					model.site.connectors.add(-index - 1, beacon);
				}
				if (index >= 0 && model.site.connectors.get(index).bestRssi < beacon.bestRssi) {
					model.site.connectors.remove(index);
					model.site.connectors.add(index, beacon);
				}
			}
		}
		
		//select the first floor to start with
		if (!model.site.floors.isEmpty())
			model.site.defaultFloor = this.model.site.floors.get(0);
		//initialize engine data structures
		this.model.refreshFromSite();
		// Set only after the whole load has succeeded.
		loaded = true;
	}

	/**
	 * Download the specified map filename from server to cache folder, then load into RAM
	 * @param buildingId the name of a building
	 * @param callback An object with handler methods to receive callback messages
	 */
	public void loadMapWithCache(String key, String buildingId, final LoadListener callback) {		
		// With no network the method goes straight to the cache. Otherwise it checks the server
		// version first, and shorter 5000 timeouts are used only when a cache is recorded to fall
		// back on.
		if (!isNetworkConnected()) {
			loadCachedMapAsync(buildingId, callback);
		} else {
	
			final SharedPreferences settings = appContext.getSharedPreferences(cloudName, Context.MODE_PRIVATE);
			downloader.setHeaders(key);
			boolean hasCache = settings.getBoolean(buildingId, false);
			if (hasCache) {
				downloader.setTimeouts(5000, 5000);
			}
			downloader.fetchBuilding(buildingId, new VersionCheckListener(this, buildingId, callback, settings, hasCache));
		}
	}
	
	
	/**
	 * Enable or disable the automatic map update feature.
	 * @param flag Set to true to enable the auto update feature and vice versa.
	 */
	public void setAutoUpdate(boolean flag) {
		model.autoFloor = flag;
	}
	
	/**
	 * Get the database names of all floor plans
	 * @return A list of keys for accessing maps. null if a map is not loaded
	 */
	public List<String> getPageNames() {
		List<String> result = null;
		if (model == null || model.site == null) return result;
		result = new ArrayList<String>();
		for (FloorMap floor : model.site.floors) {
			result.add(floor.dirName);
		}
		// Reversal applies only to the returned copy; the floor order in the model stays the same.
		if (reverseOrder) {
			Collections.reverse(result);
		}
		return result;
	}
	
	/**
	 * Get the titles of all floor plans
	 * @return A list of titles for map pages. null if a map is not loaded
	 */
	public List<String> getPageTitles() {
		List<String> result = null;
		if (model == null || model.site == null) return result;
		result = new ArrayList<String>();
		for (FloorMap floor : model.site.floors) {
			result.add(floor.kind);
		}
		if (reverseOrder) {
			Collections.reverse(result);
		}
		return result;
	}
	
	/**
	 * Get the short descriptive labels of all floor plans
	 * @return A list of labels for map pages. null if a map is not loaded
	 */
	public List<String> getPageLabels() {
		List<String> result = null;
		if (model == null || model.site == null) return result;
		result = new ArrayList<String>();
		for (FloorMap floor : model.site.floors) {
			// Each label is the floor name from the index, a space, then the kind.
			result.add(IndoorMap.floorName(floor.index) + " " + floor.kind);
		}
		if (reverseOrder) {
			Collections.reverse(result);
		}
		return result;
	}

	/**
	 * Get the android context of the map engine
	 * @return An Android context
	 */
	public Context getContext() {
		return appContext;
	}

	File getPageFile(String dirKey) {
		File result = null;
		if (model == null || model.site == null) return result;
		FloorMap selected = null;
		for (FloorMap floor : model.site.floors) {
			if (floor.dirName.equals(dirKey)) {
				selected = floor;
				break;
			}
		}
		if (selected == null) return result;

		result = selected.vectorMapFile;
		return result;
	}
	
	File getPageImage(String dirKey) {
		File result = null;
		if (model == null || model.site == null) return result;
		FloorMap selected = null;
		for (FloorMap floor : model.site.floors) {
			if (floor.dirName.equals(dirKey)) {
				selected = floor;
				break;
			}
		}
		if (selected == null) return result;

		result = selected.jpgMapFile;
		return result;
	}
	
	/**
	 * Get all map items inside a particular page
	 * @param page Database name of a map page
	 * @return All map items that belong to the page
	 */
	public List<String> getPageItems(String page) {
		List<String> result = null;
		FloorMap selected = findPageByName(page);
		if (selected == null) return result;
		
		// Returns the floor's own list rather than a copy.
		result = selected.ways;
		return result;
	}
	
	public void setReversed(boolean isReversed) {
		reverseOrder = isReversed;
	}
	
	/**
	 * True only if every bit set in the argument is also set in the mode.
	 */
	public boolean hasFlag(int bit) {
		return (model.mode & bit) == bit;
	}

	public boolean isWithin(MapFeature place) {
		return place.containsPoint(getCurrentLatitude(), getCurrentLongitude());
	}
	
	/**
	 * Delete any user-selected route in the model.
	 */
	public void clearSelection() {
		this.model.site.lastWaypoint = null;
	}

	/**
	 * Get the tab title for a specific map
	 * @return The title identifying the floor or section on the selection. null if invalid input.
	 */
	
	public String getPageTitle(String pageName) {
		String result = null;
		FloorMap selected = findPageByName(pageName);
		result = selected == null ? null : selected.kind;
		return result;
	}
	
	public boolean isAvailable() {
		return !model.headingCalibrator.headingEstimator.shifted;
	}
	
	public String getMapName() {
		return model.site == null ? null : model.site.label;
	}
	/**
	 * Get the map scale
	 * @return The map scale
	 */
	public double getHeading() {
		return model.getHeading();
	}
	
	public double getScale() {
		return model.scaleMeters;
	}
	
    public boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isBluetoothEnabled() {
    	BluetoothManager manager = (BluetoothManager)appContext.getSystemService(Context.BLUETOOTH_SERVICE);
    	return manager.getAdapter().isEnabled();
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean hasBluetoothLe() {
        return model.context.getPackageManager() != null && 
        		model.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    
	/**
	 * Flags 1, 2, 4 and 8 select the Wi-Fi modes and switch Wi-Fi on if needed. Flags 16 to 256
	 * select the BLE modes, which need API 18 or later and BLE hardware.
	 */
	public void startScanning() {
		if (hasFlag(2) || hasFlag(1)
				|| hasFlag(8) || hasFlag(4)) {
			if (!isWifiEnabled()) {
		    	WifiManager manager = ((WifiManager)appContext.getSystemService(Context.WIFI_SERVICE));
				manager.setWifiEnabled(true);
			}
		}
    	if (hasFlag(256) || hasFlag(32) || hasFlag(16) || hasFlag(128) || hasFlag(64)) { 
			if (Build.VERSION.SDK_INT < 18) {
				Toast.makeText(this.appContext, "Android Version < 4.3", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!hasBluetoothLe()) {
				Toast.makeText(this.appContext, "No Bluetooth 4.0", Toast.LENGTH_SHORT).show();
				return;
			}
			// When Bluetooth is off and a timeout listener is set, scanning is abandoned and the
			// listener is notified. If no listener is set, sensors start anyway.
			if (!isBluetoothEnabled() && this.bleListener != null) {
				this.model.bluetoothScanner.autoEnable = false;
				this.bleListener.onTimeout();
				return;
			}
		}
		model.startSensors();
		model.started = true;
		if (tracker != null)
			tracker.startLocatorUpdates();
	}
	
	public void stopScanning() {
		if (tracker != null)
			tracker.stopLocatorUpdates();
		model.stopSensors();
	}
	
	public boolean isTracking() {
		return model.running;
	}
	
	/**
	 * Get the current longitudinal coordinate of the GPS or sensor data
	 * @return An estimated longitude value.
	 */
	public double getCurrentLongitude() {
		return model.getLongitude();
	}

	/**
	 * Get the current latitudinal coordinate of the GPS or sensor data
	 * @return An estimated latitude value.
	 */
	public double getCurrentLatitude() {
		return model.getLatitude();
	}
	
	/**
	 * Get the movement speed of the user.
	 * @return An estimated speed
	 */
	public double getSpeed() {
		return model.estimator.getVariance();
	}
	
	/**
	 * Return true if a position fix is obtained since the last start() call. If the return value is false, position updates may not be available.
	 * @return true if the geolocation provider has a position fix. false otherwise.
	 */
	public boolean isReady() {
		return !Double.isNaN(this.model.getLatitude()) && !Double.isNaN(this.model.getLongitude()) && this.model.hasMagnetometer;
	}
	
	/**
	 * Get a readable description of the current position of the user inside the navigation mesh
	 * @return A human-readable description. An empty string if it is unavailable.
	 */
	public String getDirectionText() {
		// Wi-Fi modes take priority: when any Wi-Fi flag is set, the BLE result is never
		// consulted.
		if (model.hasFlag(8) || model.hasFlag(4) || model.hasFlag(2) || model.hasFlag(1)) {
			if (model.getLocationResult() != null && model.getLocationResult().found) {
				return model.getLocationResult().floor.dirName;
			}
		} else if (model.hasFlag(256) || model.hasFlag(32) || model.hasFlag(16) || model.hasFlag(128) || model.hasFlag(64)) {
			if (model.getMatchedFloor() != null && model.getMatchedFloor().found) {
				return model.getMatchedFloor().zone.dirName;
			}
		}
		return "";
	}
	
	public int getDirectionLevel() {
		if (model.hasFlag(8) || model.hasFlag(4) || model.hasFlag(2) || model.hasFlag(1)) {
			if (model.getLocationResult() != null && model.getLocationResult().found) {
				return model.getLocationResult().floor.index;
			}
		} else if (model.hasFlag(256) || model.hasFlag(32) || model.hasFlag(16) || model.hasFlag(128) || model.hasFlag(64)) {
			if (model.getMatchedFloor() != null && model.getMatchedFloor().found) {
				return model.getMatchedFloor().zone.index;
			}
		}
		// Integer.MAX_VALUE means no valid level.
		return Integer.MAX_VALUE;
	}
	
	public boolean isDirectionValid() {
		if (model.hasFlag(8) || model.hasFlag(4) || model.hasFlag(2) || model.hasFlag(1)) {
			if (model.getLocationResult() != null) {
				return model.getLocationResult().found;
			}
		} else if (model.hasFlag(256) || model.hasFlag(32) || model.hasFlag(16) || model.hasFlag(128) || model.hasFlag(64)) {
			if (model.getMatchedFloor() != null) {
				return model.getMatchedFloor().found;
			}
		}
		return false;
	}	
	
	public boolean hasValidPosition() {
		// Requires non-empty direction text and finite, non-NaN coordinates.
		return !getDirectionText().equals("") && !Double.isNaN(getCurrentLatitude()) && !Double.isNaN(getCurrentLongitude());
	}
	

}
