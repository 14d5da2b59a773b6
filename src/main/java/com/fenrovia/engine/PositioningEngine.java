/*
 * Drives indoor positioning on Android. It loads a building index and a beacon list from XML into
 * an IndoorMap, picks the floor from Wi-Fi or beacon sightings, and feeds the matched sightings
 * and phone sensor readings to the estimator, course tracker and heading calibrator it owns.
 * Callers load the index with loadBuildingIndex, then the beacons with loadBeaconList, then call
 * refreshFromSite, because the cached list and scale fields are copied from the site's default
 * floor. startSensors registers the sensors and, by the bits in mode, starts Wi-Fi scanning and
 * Bluetooth positioning; stopSensors undoes this. A Handler-posted ScanTimeoutTask stops sensors
 * if no position sets timeoutFired first.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Xml;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PositioningEngine implements SensorEventListener {
	public List results = new ArrayList();
	public RankedValue rankedValue = null;
	private int originalBand = 0;
	/**
	 * Keeps the first floor match from resetting the trackers; the first floor change seen by
	 * either updateFloor method clears it.
	 */
	boolean firstRun = true;
	private BeaconLocationResult zoneResult;
	public boolean started = false;
	LocationResult locationResult;
	/**
	 * loadBuildingIndex replaces this with a new IndoorMap("0", "Initialize") and then fills its
	 * id, label and floors from the index.
	 */
	public IndoorMap site = new IndoorMap("0", "Initialize");
	public FloorMap currentFloor = site.defaultFloor;
	/**
	 * These lists and sets, and the scale and height below, hold the references currentFloor had
	 * at construction; they follow a new floor only when refreshFromSite runs.
	 */
	TreeSet currentAps = currentFloor.typeIndexA;
	List apList = currentFloor.nodeCache;
	public List pointList = currentFloor.wifiAps;
	public List pathList = currentFloor.btAps;
	List mapList = currentFloor.ways;
	List sightingBuffer = new ArrayList();
	TreeSet beaconSet = currentFloor.typeIndexB;
	TreeSet beaconSetAlt = currentFloor.typeIndexC;
	List zoneList = currentFloor.nodes;
	/**
	 * Floor picked by the latest Wi-Fi or beacon match; it is null after a failed match, which
	 * blocks feedScanResults and onBeaconSightings.
	 */
	FloorMap currentFloorNode = null;
	public double scaleMeters = currentFloor.scale;
	public float floorHeight = currentFloor.orientation;
	int sensorSampleCount = 19;
	private float[] gyroValues;
	private float[] magneticField;
	private boolean magReady;
	private float[] gravity;
	private boolean accelReady;
	private boolean autoFloorInit = true;
	private boolean gyroReady;
    public double accuracy;
    private static final String TAG = PositioningEngine.class.getSimpleName();
    public double latitude;
	public double longitude;
	public double heading;
	double offsetX = 0;
	double offsetY = 0;
	boolean nearestFound;
	float declination = 0.0f;
	boolean indexLoaded = false;
	boolean hasGyro = false;
	boolean hasMagnetometer = false;
	boolean autoFloor = true;
	public File vectorMapFile = null;
	public File jpgMapFile = null;
	private boolean receiverRegistered = false;
	int mode;
	/**
	 * Static, so it is shared by every engine instance; updateNearestBeacon reports the same
	 * beacon again only when its lastSeen has moved on by more than this many milliseconds.
	 */
	static long rescanIntervalMs = 60000L;
	boolean running = false;
	PositionListener positionListener = null;
	MessageListener messageListener = null;
	int retryCount = 0;
	int pendingCount = 0;
	boolean stopped = false;
	StateListener stateListener = null;
	/**
	 * Only when this is set do startPositioning and stopPositioning arm or cancel the scan
	 * timeout.
	 */
	boolean scanningActive = false;
	/**
	 * Set when onBeaconList or onBeaconSightings first has a position after arming; after that
	 * ScanTimeoutTask does nothing and later stop notifications are skipped. startPositioning
	 * clears it when it arms the timeout.
	 */
	boolean timeoutFired = false;
	public RouteResult routeResult = null;
	
	final Context context;
	/**
	 * Field initializers run before the constructor body, so these helpers, and the scan helpers
	 * declared further down, are built while context is still null.
	 */
	CourseTracker courseTracker = new CourseTracker(this);
	public RouteTracker routeTracker = new RouteTracker(this);
	public PositionEstimator estimator = new PositionEstimator(this);
	public HeadingCalibrator headingCalibrator = new HeadingCalibrator(this);
	public LocationSolver solver = new LocationSolver(this);
	public BluetoothScanner bluetoothScanner;
	private float[] rotationMatrix = new float[9];
	private float[] inclinationMatrix = new float[9];
	private float[] orientation = new float[3];
	private SensorManager sensorManager;
	private boolean bandChanged = false;
	long lastScanTime = 0;
	/**
	 * Created on the constructing thread, so scanTimeoutTask runs on that thread's Looper.
	 */
	Handler handler = new Handler();
	Runnable scanTimeoutTask = new ScanTimeoutTask(this);
	SightingListener scanCallback = new EngineListener(this);
	Beacon nearestBeacon = null;
	/**
	 * context must be an Activity, or the cast below throws ClassCastException.
	 * PositionMatcher.locator and LocationEngine.activity are static, so the most recently
	 * constructed engine replaces any earlier one there.
	 */
	public PositioningEngine(Context context) {
		this.context = context;
		PositionMatcher.locator = this;
		this.bluetoothScanner = new BluetoothScanner(this);
		LocationEngine.activity = (Activity) context;
	}
	
	
	
	/**
	 * Returns degrees from -180 to 180, from atan2 of the X difference scaled by the cosine of Y2
	 * (read as degrees) against the Y difference. Example: with X1 equal to X2 and Y2 above Y1 it
	 * returns 0; with Y1 equal to Y2 and X2 above X1 it returns 90 while cos(Y2) is positive.
	 */
	public static double bearing(double X1, double Y1, double X2, double Y2) {
        double X = X2 - X1;
        double Y = Y2 - Y1;
        
        return Math.toDegrees(Math.atan2(X * Math.cos(Math.toRadians(Y2)), Y));
    }
	
	ScanTimerHandler scanReceiverHelper = new ScanTimerHandler(this);
	private WifiScanReceiver wifiScanReceiver = new WifiScanReceiver(this);
	public List candidates = new ArrayList();
	/**
	 * Consumes the current element and all its children by counting START_TAG and END_TAG events
	 * from depth 1 down to 0. It leaves the parser on the matching end tag, so the caller's next()
	 * moves past it. Calling it off a START_TAG throws IllegalStateException.
	 */
	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		if(parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}		
	}
	
	/* Vincenty's inverse formula on the WGS-84 ellipsoid, result in meters. */
	public static float distanceMeters(double X1, double Y1, double X2, double Y2) {
		// Flattening f from the WGS-84 equatorial and polar radii in meters. The factor
		// 0.017453292519943295 below is pi/180, turning degree inputs into radians, with X used as
		// longitude and Y as latitude.
		double flattening = (6.378137E06 - 6.3567523142E06) / 6.378137E06;
		// (a² − b²)/b², which turns cos²α into u² inside the loop.
		double secondEccSquared = (6.378137E06 * 6.378137E06 - 6.3567523142E06 * 6.3567523142E06)
				/ (6.3567523142E06 * 6.3567523142E06);
		double lonDelta = 0.017453292519943295 * X2 - 0.017453292519943295 * X1;
		// Reduced latitudes U1 and U2, from tan U = (1 − f) tan φ.
		double reducedLat1 = Math.atan(Math.tan(0.017453292519943295 * Y1) * (1.0 - flattening));
		double reducedLat2 = Math.atan(Math.tan(0.017453292519943295 * Y2) * (1.0 - flattening));
		double cosU1 = Math.cos(reducedLat1);
		double cosU2 = Math.cos(reducedLat2);
		double sinU1 = Math.sin(reducedLat1);
		double sinU2 = Math.sin(reducedLat2);
		double cosU1CosU2 = cosU1 * cosU2;
		double sinU1SinU2 = sinU1 * sinU2;
		int iteration = 0;
		double lambda = lonDelta;
		double deltaSigma = 0.0;
		double sigma = 0.0;
		double coefA = 0.0;
		// lambda is refined at most 20 times; if it has not converged by then, the values from the
		// last pass give the distance.
		while (iteration < 20) {
			double cosLambda = Math.cos(lambda);
			double sinLambda = Math.sin(lambda);
			double termX = cosU2 * sinLambda;
			double termY = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
			double sinSigma = Math.sqrt(termX * termX + termY * termY);
			double cosSigma = sinU1SinU2 + cosLambda * cosU1CosU2;
			sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha;
			// Coincident points give sinSigma 0, which would otherwise divide by zero.
			if (sinSigma == 0.0) {
				sinAlpha = 0.0;
			} else {
				sinAlpha = cosU1CosU2 * sinLambda / sinSigma;
			}
			double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
			double cos2SigmaM;
			// cosSqAlpha is 0 for lines along the equator, where cos2SigmaM is taken as 0.
			if (cosSqAlpha == 0.0) {
				cos2SigmaM = 0.0;
			} else {
				cos2SigmaM = cosSigma - 2.0 * sinU1SinU2 / cosSqAlpha;
			}
			double uSquared = cosSqAlpha * secondEccSquared;
			coefA = 1.0 + uSquared / 16384.0 * (4096.0 + (-768.0 + (320.0 - 175.0 * uSquared) * uSquared) * uSquared);
			double coefB = (uSquared * (-128.0 + (74.0 - 47.0 * uSquared) * uSquared) + 256.0) * (uSquared / 1024.0);
			double coefC = flattening / 16.0 * cosSqAlpha * ((4.0 - cosSqAlpha * 3.0) * flattening + 4.0);
			double cos2SigmaMSq = cos2SigmaM * cos2SigmaM;
			deltaSigma = (((-1.0 + 2.0 * cos2SigmaMSq) * cosSigma - (cos2SigmaMSq * 4.0 + -3.0) * (coefB / 6.0 * cos2SigmaM * (-3.0 + 4.0 * sinSigma * sinSigma)))
					* (coefB / 4.0) + cos2SigmaM) * (coefB * sinSigma);
			double nextLambda = lonDelta
					+ ((cos2SigmaM + cosSigma * coefC * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)) * (sinSigma * coefC) + sigma) * (sinAlpha * ((1.0 - coefC) * flattening));
			// Stops once the relative change is below 1e-12. When X1 equals X2, nextLambda stays
			// 0, so the ratio is 0/0 = NaN and never passes; all 20 passes then run with lambda
			// unchanged. For identical points sigma and deltaSigma stay 0 and the result is 0.
			if (Math.abs((nextLambda - lambda) / nextLambda) < 1e-12) {
				break;
			}
			iteration++;
			lambda = nextLambda;
		}
		// Distance s = b·A·(σ − Δσ), with b the polar radius, narrowed to float.
		return (float) ((sigma - deltaSigma) * (coefA * 6.3567523142E06));
	}
	
	/**
	 * This must run after site or its defaultFloor changes, or the cached lists and scale go
	 * stale. Resetting headingCalibrator drops heading state that belongs to the old floor.
	 */
	public void refreshFromSite() {
		currentFloor = site.defaultFloor;
		currentAps = currentFloor.typeIndexA;
		apList = currentFloor.nodeCache;
		pointList = currentFloor.wifiAps;
		pathList = currentFloor.btAps;
		mapList = currentFloor.ways;
		beaconSet = currentFloor.typeIndexB;
		beaconSetAlt = currentFloor.typeIndexC;
		zoneList = currentFloor.nodes;
		scaleMeters = currentFloor.scale;
		floorHeight = currentFloor.orientation;
		jpgMapFile = currentFloor.jpgMapFile;
		vectorMapFile = currentFloor.vectorMapFile;
		headingCalibrator.reset();
	}

	/**
	 * Writes the value that getHeading returns; onSensorChanged passes degrees.
	 */
	void setCompassHeading(float heading) {
		this.estimator.heading = heading;
	}
	
	/**
	 * Receives the accelerometer values from onSensorChanged and hands them to courseTracker.
	 */
	void updateGyro(float x, float y, float z) {
		courseTracker.accumulate(x, y, z);
	}
	
	/**
	 * Picks the first recent sighting that is a known exit beacon and reports it through
	 * positionListener when it becomes the nearest beacon. A sighting older than 7000 ms only
	 * clears nearestBeacon, and only when its serial matches. Lookups are binary searches, so
	 * site.exits must be sorted by BeaconKeyComparator, as loadBeaconList leaves it.
	 */
	void updateNearestBeacon(List sightings) {
		List matched = new ArrayList();	
		Iterator it = sightings.iterator();
		while(it.hasNext()) {
			Beacon sighting = (Beacon) it.next();
			if(System.currentTimeMillis() - sighting.lastSeen > 7000L) {
				if(nearestBeacon != null) {
					if(sighting.serial.equals(nearestBeacon.serial)) {
						nearestBeacon = null;
					}
				}
			} else {
				// Only sightings whose key is found among site.exits are kept.
				if(Collections.binarySearch(this.site.exits, sighting, new BeaconKeyComparator()) >= 0) {
					// Inserting at -(offset)-1 keeps matched sorted by BeaconStrengthComparator; a
					// sighting that compares equal to one already kept is dropped.
					int offset = Collections.binarySearch(matched, sighting, new BeaconStrengthComparator());
					if(offset < 0) {
						matched.add((-offset) - 1, sighting);
					}
				}
			}
		}
		if(!matched.isEmpty()) {
			Beacon sighting = (Beacon) matched.get(0);
			// At or above -68 the beacon can become nearest, below -75 it clears nearest and fires
			// onUpdate, and in between, for example at -70, nothing changes.
			if(sighting.strength >= -68.0) {
				int offset = Collections.binarySearch(this.site.exits, sighting, new BeaconKeyComparator());
				if(offset >= 0) {
					Beacon beacon = (Beacon) this.site.exits.get(offset);
					// A beacon is reported only if it has linked map features, a mac, a uuid or an
					// alias. The listener gets the stored exit entry, not the sighting.
					if (beacon.linkedFeatures.size() > 0 || beacon.mac != null || beacon.uuid != null || beacon.alias != null) {
						if(nearestBeacon == null || !sighting.serial.equals(nearestBeacon.serial)) {
							nearestBeacon = sighting;
							if(this.positionListener != null) {
								this.positionListener.onPositionUpdate(beacon);
							}
						} else if(sighting.serial.equals(nearestBeacon.serial)) {
							// The same beacon is reported again only more than rescanIntervalMs
							// after the stored sighting; with the 60000 ms default, a lastSeen
							// 70000 ms later qualifies.
							if(sighting.lastSeen - nearestBeacon.lastSeen > rescanIntervalMs) {
								nearestBeacon = sighting;
								if(this.positionListener != null) {
									this.positionListener.onPositionUpdate(beacon);
								}
							}
						}
					}
				} else {
					nearestBeacon = null;
				}
			}
			if(sighting.strength < -75.0) {
				nearestBeacon = null;
				if(this.positionListener != null) {
					this.positionListener.onUpdate();
				}
			}
		}
	}
	
	/**
	 * True only when every bit of flag is set in mode. With mode 10, hasFlag(2), hasFlag(8) and
	 * hasFlag(10) are true, while hasFlag(3) is false.
	 */
	public boolean hasFlag(int flag) {
		return (this.mode & flag) == flag;
	}
	
	void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Locates the floor from Wi-Fi sightings. When the floor differs from the previous one, it
	 * announces its dirName, loads it if isBusy() is false, takes its scale when autoFloor is set,
	 * and resets the route tracker, estimator and heading calibrator, except for the first floor
	 * found. A failed match sets currentFloorNode to null, so the next match counts as a change
	 * and repeats the loading and resets.
	 */
	final LocationResult updateFloorFromWifi(List sightings) {
		locationResult = WifiLocator.locate(site, sightings);
		if (locationResult.found) {
			if (currentFloorNode != locationResult.floor) {
				currentFloorNode = locationResult.floor;
				if(messageListener != null) this.messageListener.onMessage(currentFloorNode.dirName);
				if (!currentFloorNode.isBusy()) {
					// Load exceptions are printed and dropped; the floor stays current either way.
					try {
						currentFloorNode.loadAll((Handler) null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (autoFloor) {
					this.scaleMeters = this.currentFloorNode.scale;
				}
				if (!firstRun) {
					routeTracker.reset();
					estimator.reset();
					headingCalibrator.reset();
				}
				firstRun = false;
			}
		} else {
			currentFloorNode = null;
		}
		
		return this.locationResult;
	}
	
	/**
	 * Follows the same steps as updateFloorFromWifi, but uses LocationEngine on beacon sightings.
	 * Both write currentFloorNode and firstRun, so the two sources share one current floor.
	 */
	private BeaconLocationResult updateFloorFromBeacons(List sightings) {
		zoneResult = LocationEngine.locate(site, sightings);
		if (zoneResult.found) {
			if (this.currentFloorNode != zoneResult.zone) {
				this.currentFloorNode = zoneResult.zone;
				if (this.messageListener != null) {
					this.messageListener.onMessage(this.currentFloorNode.dirName);
				}
				if (!this.currentFloorNode.isBusy()) {
					try {
						this.currentFloorNode.loadAll((Handler) null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (this.autoFloor) {
					this.scaleMeters = this.currentFloorNode.scale;
				}
				if (!this.firstRun) {
					this.routeTracker.reset();
					this.estimator.reset();
					this.headingCalibrator.reset();
				}
				this.firstRun = false;
			}

		} else {
			this.currentFloorNode = null;
		}
		
		return this.zoneResult;
	}
	
	/**
	 * Runs only when a floor is current, the Wi-Fi receiver is registered, the floor reports
	 * isBusy() and isComplete(), and either autoFloor is on or that floor is the one
	 * refreshFromSite selected. Each element of results is itself a list of scans; the floor's
	 * wifiIndex cuts each to at most 20 entries before they all go to the estimator together.
	 */
	final void feedScanResults(List results) {
		if (currentFloorNode != null && receiverRegistered && currentFloorNode.isBusy()
				&& currentFloorNode.isComplete() && (autoFloor || currentFloor == currentFloorNode)) {
			List matched = new ArrayList();
			Iterator is = results.iterator();
			while(is.hasNext()) {
				List scanResults = (List) is.next();
				matched.add(currentFloorNode.wifiIndex.topScans(scanResults, 20));
			}
			estimator.onWifiScan(matched);
		}
	}
	
	/**
	 * Built from the current values of the heading, route and course trackers; onSensorChanged
	 * writes it to debugText on every sixth heading update.
	 */
	private String buildDebugReport() {
		return "compassDegree:" + Double.toString(Math.round(this.headingCalibrator.headingEstimator.magneticHeading))
				+ "\r\nCalCompassDegree:" + Double.toString(Math.round(this.headingCalibrator.headingEstimator.calibratedCompassHeading))
				+ "\r\ncomplementaryDegree:" + Double.toString(Math.round(this.headingCalibrator.headingEstimator.complementaryHeading))
				+ "\r\ngyroDegree:" + Double.toString(Math.round(this.headingCalibrator.headingEstimator.headingDeg))
				+ "\r\nMagCalAngle:" + Double.toString(Math.round(this.headingCalibrator.setpoint))
				+ "\r\nTraceAngle:" + Double.toString(Math.round(this.courseTracker.courseAngle))
				+ "\r\nTriLaterationWiFiDegree:" + Double.toString(Math.round(this.headingCalibrator.referenceAngle))
				+ "\r\ngyroOmaga:" + Double.toString(Math.round(this.headingCalibrator.headingEstimator.slowAverage))
				+ "\r\nMagOmaga:" + Double.toString(Math.round(this.headingCalibrator.headingEstimator.fastAverage))
				+ "\r\nOmagaDifference:" + Double.toString(Math.round(this.headingCalibrator.headingEstimator.shiftDelta))
				+ "\r\nTotalMag(15~85):" + Double.toString(this.headingCalibrator.headingEstimator.smoothedMagnitude)
				+ "\r\nInclinationAngle(5~65):" + Double.toString(this.headingCalibrator.headingEstimator.smoothedInclination)
				+ "\r\n" + ((this.headingCalibrator.headingEstimator.shifted) ? "InterferenceBoolean:True\r\n" : "InterferenceBoolean:False\r\n")
				+ ((this.headingCalibrator.turning) ? "out of phase cheek:True\r\n" : "out of phase cheek:False\r\n")
				+ ((this.solver.triLocationEnabled) ? "enableTriLocation:True\r\n" : "enableTriLocation:False\r\n")
				+ "DifferentAngle:" + Double.toString(Math.round(this.headingCalibrator.headingError)) + "\r\n"
				+ ((this.headingCalibrator.headingMode) ? "NowUse:Complementary\r\n" : "NowUse:Gyro\r\n")
				+ "CheckBoundary:" + Double.toString(Math.round(this.headingCalibrator.boundaryAngle)) + "\r\n"
				+ "TimeDifference:" + Double.toString(Math.round(this.headingCalibrator.lastTurnTime - this.headingCalibrator.turnStartTime)) + "\r\n"
				+ "GyroCalCount:" + Integer.toString(this.headingCalibrator.gyroCalibrationCount) + "\r\n"
				+ "WiFicount:" + Integer.toString(this.routeTracker.getStage()) + "\r\n"
				+ "ObserveRadius:" + Double.toString(this.routeTracker.getThreshold()) + "\r\n"
				+ "DispersionCoff:" + Double.toString(this.routeTracker.getDeviation()) + "\r\n"
				+ "Covariance:" + Double.toString(this.estimator.getVariance()) + "\r\n"
				+ ((this.routeResult != null) ? ("ErrorDistance:" + Double.toString(this.routeResult.searchRadius) + "\r\n") : "")
				+ "mSSP_Output:" + Double.toString(this.courseTracker.consumeRate()) + "\r\n"
				+ ((this.routeTracker.sensor != null) ? ("Cluster_Eps:" + Float.toString(this.routeTracker.sensor.getValue()) + "\r\n") : "");
	}
	
	/**
	 * Distance in meters divided by scaleMeters. A scale of 0 gives Infinity, or NaN for identical
	 * points.
	 */
	public double scaledDistance(double X1, double Y1, double X2, double Y2) {
		return distanceMeters(X1, Y1, X2, Y2) / this.scaleMeters;
	}
	
	public LocationResult getLocationResult() {
		return this.locationResult;
	}
	
	public BeaconLocationResult getMatchedFloor() {
		return this.zoneResult;
	}
	
	public double getLatitude() {
		return this.estimator.anchorLongitude;
	}
	
	public double getLongitude() {
		return this.estimator.anchorLatitude;
	}
	
	public float getHeading() {
		return this.estimator.heading;
	}
	
	/**
	 * getAccuracy and setGyroWeight share estimator.sensorY, which onSensorChanged overwrites with
	 * steerHeading on each heading update.
	 */
	public float getAccuracy() {
		return this.estimator.sensorY;
	}
	
	/**
	 * getCovariance and setCovarianceWeight share estimator.sensorZ.
	 */
	public float getCovariance() {
		return this.estimator.sensorZ;
	}
	
	public void setCovarianceWeight(float value) {
		this.estimator.sensorZ = value;
	}
	
	public void setGyroWeight(float value) {
		this.estimator.sensorY = value;
	}
	
	public double getScale() {
		return this.scaleMeters;
	}
	
	/**
	 * The timer helper is always stopped, but the receiver is unregistered only when registered,
	 * because unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	public void stopWifiScan() {
		scanReceiverHelper.stop();
		if(this.receiverRegistered) {
			context.unregisterReceiver(wifiScanReceiver);
			receiverRegistered = false;
		}
	}
	
	/**
	 * The flag makes repeated calls register the receiver only once; feedScanResults also checks
	 * it.
	 */
	public void startWifiScan() {
		if (receiverRegistered == false) {
			receiverRegistered = true;
			context.registerReceiver(this.wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			wifiScanReceiver.reset();
		}
	}
	
	/**
	 * Reads beaconlist.xml into the current site, so loadBuildingIndex must run first, since it
	 * replaces site and would drop these beacons. It returns false, with locationResult and
	 * zoneResult still cleared, if the directory is unreadable or the file is missing.
	 */
	public boolean loadBeaconList(File file) throws IOException, XmlPullParserException {
		boolean result = false;
		this.site.file = file;
		this.locationResult = null;
		this.zoneResult = null;
		if(file.isDirectory() && file.canRead()) {
			File beaconFile = new File(file, "beaconlist.xml");
			if (beaconFile.exists()) {
				FileInputStream stream = new FileInputStream(beaconFile);
				try {
				InputStreamReader reader = new InputStreamReader(stream);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(reader);
				parser.nextTag();
				// The loop stops at </osm>.
				parser.require(XmlPullParser.START_TAG, "", "osm");

				while(parser.next() != XmlPullParser.END_TAG) {
					if(parser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = parser.getName();
						if(tagName.equals("node")) {
							Beacon beacon = site.parseBeacon(parser);
							if(beacon != null) {
								// seqNo 1 adds the beacon to entries, 2 to exits and 3 to both;
								// any other value puts it in neither list.
								if(beacon.seqNo == 1 || beacon.seqNo == 3) {
									this.site.entries.add(beacon);
								}
								if(beacon.seqNo == 2 || beacon.seqNo == 3) {
									this.site.exits.add(beacon);
								}
							}
						} else {
							// Any other element is consumed whole, so the loop only ever handles
							// direct children of osm.
							this.skipElement(parser);
						}
					}
				}
				Collections.sort(this.site.entries, new BeaconFirstSeenComparator());
				// exits must stay sorted by BeaconKeyComparator for the binary searches in
				// updateNearestBeacon.
				Collections.sort(this.site.exits, new BeaconKeyComparator());
				// Runs after sorting, so features are linked from the final exit list.
				this.linkBeaconsToZones();
				result = true;
				} finally {
					stream.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces site with a new IndoorMap before reading index.xml, then fills its id, label and
	 * floors; refreshFromSite must follow to point the cached floor fields at the new site. It
	 * returns false, with indexLoaded false, if the directory or file is unavailable, or if a
	 * building element lacks a name or has id "0".
	 */
	public boolean loadBuildingIndex(File file) throws IOException, XmlPullParserException {
		boolean result = false;
		indexLoaded = false;
		site = new IndoorMap("0", "Initialize");
		site.file = file;
		locationResult = null;
		zoneResult = null;
		if (file.isDirectory() && file.canRead()) {
			File indexFile = new File(file, "index.xml");
			if (indexFile.exists()) {
				FileInputStream stream = new FileInputStream(indexFile);
				try {
				InputStreamReader reader = new InputStreamReader(stream);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(reader);
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, "", "sailsbuilding");

				while(parser.next() != XmlPullParser.END_TAG) {
					if(parser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = parser.getName();
						if (tagName.equals("building")) {
							String buildingId = "0";
							String buildingName = null;
							
							int i;
							for (i = 0; i < parser.getAttributeCount(); ++i) {
								if (parser.getAttributeName(i).equals("id")) {
									buildingId = parser.getAttributeValue(i);
								} else if(parser.getAttributeName(i).equals("name")) {
									buildingName = parser.getAttributeValue(i);
								}
							}
							
							if (!buildingId.equals("0") && buildingName != null) {
								site.id = buildingId;
								site.label = buildingName;
							} else {
								// This early return leaves indexLoaded false; the finally block
								// still closes the stream.
								return result;
							}
						} else {
							if (tagName.equals("read")) {
								if (site == null) {
									throw new IOException();
								}
								String type = null;

								int i;
								for (i = 0; i < parser.getAttributeCount(); ++i) {
									if (parser.getAttributeName(i).equals("filepath")) {
										parser.getAttributeValue(i);
									} else if (parser.getAttributeName(i).equals("type")) {
										type = parser.getAttributeValue(i);
									}
								}
								
								// Only a read element of type floorlist loads anything, and it
								// loads the floors from the index directory itself.
								if (type.equals("floorlist")) {
									site.loadFloors(file);
								}
								// Moves to the end tag of the read element, which is expected to
								// be empty, so the loop's next() continues after it.
								parser.nextTag();
							} else {
								skipElement(parser);
							}
						}
					}
				}
				indexLoaded = true;
				result = true;
				} finally {
					stream.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * For each exit beacon, links it both ways with every way of its zone that contains its
	 * longitude and latitude. A beacon can gain several features, and a way that contains several
	 * beacons keeps the last one in exit order.
	 */
	void linkBeaconsToZones() {
		Iterator beacons = this.site.exits.iterator();
		
		while (beacons.hasNext()) {
			Beacon beacon = (Beacon) beacons.next();
			
			Iterator features = beacon.zone.ways.iterator();
			while(features.hasNext()) {
				MapFeature feature = (MapFeature) features.next();
				if (feature.containsPoint(beacon.longitude, beacon.latitude)) {
					feature.beacon = beacon;
					beacon.linkedFeatures.add(feature);
				}
			}
		}
	}

	/**
	 * Stores the floor chosen by solver.selectBestSet as zoneResult, with its position in
	 * site.floors. If that floor is not in the list, the loop runs to the end, index equals the
	 * size, and a not-found result is stored.
	 */
	public void onBeaconList(List sightings) {
		FloorMap bestFloor = this.solver.selectBestSet(sightings);
		Iterator floors = this.site.floors.iterator();
	
		int index = 0;
		while (floors.hasNext() && (FloorMap) floors.next() != bestFloor) {
			index++;
		}
	
		if(index == this.site.floors.size()) {
			this.zoneResult = new BeaconLocationResult(0, null, 0.0F, false);
		} else {
			this.zoneResult = new BeaconLocationResult(index, bestFloor, 10.0F, true);
		}
	
		// The first call with a non-NaN position while the timeout is armed notifies onStop,
		// cancels the timeout and sets timeoutFired, so later calls skip this.
		if(!Double.isNaN(this.getLatitude()) && (!Double.isNaN(this.getLongitude()) && !this.timeoutFired && this.scanningActive)) {
			if(this.stateListener != null) {
				this.stateListener.onStop();
			}
			this.handler.removeCallbacks(this.scanTimeoutTask);
			this.timeoutFired = true;
		}
		// The location is estimated from the same sightings whether or not a floor was found.
		this.solver.estimateLocation(sightings);
	}

	/**
	 * Updates the floor from the sightings, then passes at most 40 rule-matched results from the
	 * floor's btIndex to the estimator. It uses the same floor gate as feedScanResults, except
	 * that no Wi-Fi receiver is required.
	 */
	public void onBeaconSightings(List scanResult) {
		this.zoneResult = this.updateFloorFromBeacons(scanResult);
		
		if(this.currentFloorNode != null && (this.currentFloorNode.isBusy() && this.currentFloorNode.isComplete()) && (this.autoFloor || this.currentFloor == this.currentFloorNode)) {
			if(!Double.isNaN(this.getLatitude()) && !Double.isNaN(this.getLongitude()) && !this.timeoutFired && this.scanningActive) {
				if(this.stateListener != null) {
					this.stateListener.onStop();
				}
				this.handler.removeCallbacks(this.scanTimeoutTask);
				this.timeoutFired = true;
			}
			List matches = this.currentFloorNode.btIndex.applyRulesLimit(scanResult, 40);
			this.estimator.onLocations(matches);
		}
	}
    
    /**
     * Finds the path point nearest the current position, on courseTracker.bestSegment while the
     * course tracker runs and on routeTracker.routePath otherwise, and copies its latitude into
     * headingCalibrator.setpoint. Points 100000 or more scaled units away are ignored, which
     * leaves nearestFound false.
     */
    void snapToNearestAp() {
    	double bestDistance = 100000;
    	
    	PositionMatcher nearestSegment = null;
    	
    	this.nearestFound = false;
    	if(this.courseTracker.isRunning()) {
    		if(this.courseTracker.bestSegment != null) {
    			for(PositionMatcher matchIter : (List<PositionMatcher>) this.courseTracker.bestSegment) {
    				double distance = scaledDistance(this.getLatitude(), this.getLongitude(), matchIter.baseX, matchIter.baseY);
					
    				if(distance < bestDistance) {
    					bestDistance = distance;
						nearestSegment = matchIter;    					
    				}	
    			}
    			
    			if(nearestSegment != null) {
					this.headingCalibrator.setpoint = nearestSegment.latitude;
					this.nearestFound = true;
    			}
    			
				// An empty bestSegment throws IndexOutOfBoundsException here, because both ends
				// are read without a size check.
				double startX = ((PositionMatcher) this.courseTracker.bestSegment.get(0)).baseX;
				double startY = ((PositionMatcher) this.courseTracker.bestSegment.get(0)).baseY;
				double endX = ((PositionMatcher) this.courseTracker.bestSegment.get(this.courseTracker.bestSegment.size() - 1)).baseX;
				double endY = ((PositionMatcher) this.courseTracker.bestSegment.get(this.courseTracker.bestSegment.size() - 1)).baseY;
				
				// Half the segment's scaled length, rounded. A 30-unit segment gives 15, which
				// passes the check below; a 20-unit segment gives 10, which does not.
				long halfLength = Math.round(scaledDistance(startX, startY, endX, endY) / 2.0);
				
				if(halfLength > 10L) {
					// Within 2 scaled units of either end, reversed is cleared and the route
					// search radius is set to 3000.
					if(scaledDistance(this.getLatitude(), this.getLongitude(), startX, startY) < 2.0) {
						this.courseTracker.reversed = false;
						if(routeResult != null)
							routeResult.searchRadius = 3000;
					} else if(scaledDistance(this.getLatitude(), this.getLongitude(), endX, endY) < 2.0) {
						this.courseTracker.reversed = false;
						if(routeResult != null)
							routeResult.searchRadius = 3000;
					}
				}
    		}
    	} else {
    		if(this.routeTracker.routePath != null) {
    			for(PositionMatcher matchIter : (List<PositionMatcher>) routeTracker.routePath) {
    				double distance = scaledDistance(this.getLatitude(), this.getLongitude(), matchIter.baseX, matchIter.baseY);
					if(distance < bestDistance) {
    					bestDistance = distance;
						nearestSegment = matchIter;    					
					}
    			}
    			
    			if(nearestSegment != null) {
					this.headingCalibrator.setpoint = nearestSegment.latitude;
					this.nearestFound = true;
    			}
    		}
    	}
    }
	
	/**
	 * Does nothing unless startSensors ran. It stops the course tracker, the sensor listener, the
	 * Wi-Fi receiver and the Bluetooth scan, then clears both results and resets the estimator.
	 */
	void stopSensors() {
		if(running) {
			running = false;
			courseTracker.stop();
			
			if(sensorManager != null) {
				sensorManager.unregisterListener(this);
			}
			stopWifiScan();
			this.stopPositioning();
			
			this.locationResult = null;
			this.zoneResult = null;	
			this.estimator.reset();
			this.estimator.updateHandler.stop();
			
			try {
				// Restores the Wi-Fi band that startSensors saved, through a method looked up by
				// reflection; failures are printed and ignored.
				if(bandChanged) {
					this.wifiManager.getClass().getMethod("setFrequencyBand", new Class[] {Integer.TYPE, Boolean.TYPE}).invoke(this.wifiManager, new Object[] {Integer.valueOf(originalBand), Boolean.valueOf(false)});
					this.bandChanged = false;
				}
			} catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();			
			}  catch (IllegalAccessException ex) {
				ex.printStackTrace();			
			}
		}
	}
	WifiManager wifiManager;	
	@TargetApi(18)
	void startSensors() {
		if(!this.running) {
			this.running = true;
			this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Iterator sensors = this.sensorManager.getSensorList(Sensor.TYPE_ALL).iterator();			
	
			while(sensors.hasNext()) {
				Sensor sensor = (Sensor) sensors.next();								
				
				if(sensor.getType() == Sensor.TYPE_GYROSCOPE) {
					this.hasGyro = true;
				}
				
				if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					this.hasMagnetometer = true;
				}
			}
										
			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
			headingCalibrator.gyroCalibrationCount = 0;
			headingCalibrator.referenceAngle = 1000;
			this.headingCalibrator.setpoint = this.floorHeight;
			this.headingCalibrator.reset();
			this.estimator.reset();			
			this.estimator.setWeight(0.98);
			
			// With none of bits 32, 128, 2 and 8, the estimator's update handler starts with 10;
			// with any of them, the course tracker starts with 100 instead.
			if(!this.hasFlag(32) && !this.hasFlag(128) && !this.hasFlag(2) && !this.hasFlag(8)) {
				estimator.updateHandler.start(10L);
			} else {
				this.courseTracker.start(100);
			}
			
			// Any of bits 2, 1, 8 or 4 turns on Wi-Fi. The current band is read by reflection and,
			// if it is not 2, it is saved and set to 2 for stopSensors to restore. Reflection
			// failures are printed, and scanning starts anyway.
			if(this.hasFlag(2) || this.hasFlag(1) || this.hasFlag(8) || this.hasFlag(4)) {
				this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);			
				
				try {
					int band = ((Integer) this.wifiManager.getClass().getMethod("getFrequencyBand", (Class[]) null).invoke(this.wifiManager, (Object[]) null)).intValue();
					
					if(band != 2) {
						this.bandChanged = true;
						this.originalBand = band;
						this.wifiManager.getClass().getMethod("setFrequencyBand", new Class[] {Integer.TYPE, Boolean.TYPE}).invoke(this.wifiManager, new Object[] {Integer.valueOf(2), Boolean.valueOf(false)});					
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				
				startWifiScan();
			}
			
			// Any of bits 256, 32, 16, 128 or 64 also starts Bluetooth positioning.
			if(this.hasFlag(256) || this.hasFlag(32) || this.hasFlag(16) || this.hasFlag(128) || this.hasFlag(64)) {
				this.startPositioning();
			}		
		}
	}
	
	public ReadyListener overlay = null;
	private int sensorTick = 0;
	public int warmupCounter = 0;
	public int warmupCount = 0;
	public TextView debugText = null;
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			this.gravity = event.values.clone();
			this.accelReady = true;
			
			this.updateGyro(event.values[0], event.values[1], event.values[2]);
		}
		
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {			
			this.gyroValues = event.values.clone();
			this.gyroReady = true;
		}
		
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			this.magneticField = event.values.clone();
			this.magReady = true;
		}
	
		// Without a gyroscope, the heading is the rotation-matrix azimuth in degrees; for example,
		// -π/2 radians gives -90. Here the ready flags are cleared even when getRotationMatrix
		// fails.
		if (this.accelReady && this.magReady && !this.hasGyro) {
			this.accelReady = false;
			this.magReady = false;
			if(SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.gravity, this.magneticField)) {
				SensorManager.getOrientation(this.rotationMatrix, this.orientation);
				this.setCompassHeading((float) (this.orientation[0] * 180.0F / Math.PI));
			}
		} else if(this.accelReady && this.magReady && this.gyroReady) {
			// The first warmupCount + 1 events that find all three flags set only count up, and
			// the flags are not cleared meanwhile, so every later event also counts. With
			// warmupCount 0, the second such event is processed.
			if(this.warmupCounter > this.warmupCount) {
				if(SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.gravity, this.magneticField)) {
					SensorManager.getOrientation(this.rotationMatrix, this.orientation);
					headingCalibrator.headingEstimator.setSensorData(this.gravity, this.magneticField, this.gyroValues, this.orientation[0]);
					headingCalibrator.headingEstimator.updateComplementaryHeading();			
					headingCalibrator.headingEstimator.integrateGyro();
					headingCalibrator.headingEstimator.inclination = (float) Math.toDegrees(SensorManager.getInclination(this.inclinationMatrix));
					// Exponential smoothing of the inclination's absolute value: an old value of
					// 30 and a new one of 40 give 31.
					double smoothed = 0.9 * headingCalibrator.headingEstimator.smoothedInclination + 0.1 * (double) Math.abs(headingCalibrator.headingEstimator.inclination);
					headingCalibrator.headingEstimator.smoothedInclination = (float) smoothed;
					headingCalibrator.update();
					this.setCompassHeading((float) headingCalibrator.steerHeading);
					this.setGyroWeight((float) headingCalibrator.steerHeading);
					this.sensorTick++;
					// sensorTick reaches 6 on every sixth update, so the debug text refreshes at
					// one sixth of the heading rate.
					if(this.debugText != null && sensorTick > 5) {
						sensorTick = 0;
						this.debugText.setText(buildDebugReport());
					}
					// The flags are cleared only after a successful getRotationMatrix; otherwise
					// the next event retries with whatever readings have since been stored.
					this.accelReady = false;
					this.magReady = false;
					this.gyroReady = false;
				}
			} else {
				this.warmupCounter++;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor paramSensor, int paramInt) {
	}

	private RawNode pendingNode = null;
	private List pendingScans = null;
	
	/**
	 * Starts the Bluetooth scan and routes its callbacks to scanCallback. When a positioning bit
	 * is set and scanningActive is true, it clears timeoutFired, notifies onStart, and replaces
	 * any pending timeout with one delayed by lastScanTime + 5000 ms, which is 5 s while
	 * lastScanTime is 0.
	 */
	public void startPositioning() {
		this.bluetoothScanner.startScan();
		this.bluetoothScanner.setListener(scanCallback);
		this.routeTracker.reset();
		
		if((this.hasFlag(32) || this.hasFlag(16) || this.hasFlag(128) || this.hasFlag(64)) && this.scanningActive) {
			this.timeoutFired = false;
			if(this.stateListener != null) {
				this.stateListener.onStart();
			}
			this.handler.removeCallbacks(this.scanTimeoutTask);
			this.handler.postDelayed(this.scanTimeoutTask, this.lastScanTime + 5000L);
		}
	}
	
	/**
	 * Clearing the listener stops late scan callbacks from reaching the engine; the timeout is
	 * cancelled only when scanningActive is true.
	 */
	public void stopPositioning() {
		this.bluetoothScanner.stopScan();
		this.bluetoothScanner.setListener(null);
		if(this.scanningActive) {
			this.handler.removeCallbacks(this.scanTimeoutTask);
		}
	}

	/**
	 * Reports whether the course tracker is running, not whether a coordinate is known.
	 */
	public boolean hasLocation() {
		return this.courseTracker.isRunning();
	}
}
