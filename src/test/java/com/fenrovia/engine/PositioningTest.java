package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

/**
 * Positioning on the sample building as MapManager runs it, with readings fed through the BLE
 * scanner callback, the Wi-Fi scan broadcast and the sensor manager. The engine is instrumented so
 * its System.currentTimeMillis follows the main looper clock that its timeouts are measured in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenrovia.engine")
public class PositioningTest {
	/**
	 * A relative path: the tests must run from the project directory.
	 */
	static final File SAMPLE = new File("stubs/cloud/data/sample");
	/**
	 * Ground-floor beacons B11..B15 of the sample's beaconlist.xml and btaplist.xml, and the upper
	 * floor's B21..B25.
	 */
	public static final String BEACON = "F0:5A:48:00:01:0";
	public static final String UPPER_BEACON = "F0:5A:48:00:02:0";
	/** Ground-floor access points of the sample's aplist.xml. */
	static final String AP = "02:5A:48:00:01:0";

	Activity activity;
	SensorManager sensors;
	MapManager manager;

	@Before
	public void setUp() throws Exception {
		// Done before the manager is built, so no floor left by an earlier test carries over.
		resetFloorDetectors();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		sensors = activity.getSystemService(SensorManager.class);
		// The sensors are added before the manager is created.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		manager = new MapManager(activity);
		manager.loadMap(SAMPLE);
	}

	/** The floor detectors keep their history in static fields, which outlive a test. */
	public static void resetFloorDetectors() throws Exception {
		clear(LocationEngine.class, "previousResult", "currentResult", "currentZone");
		clear(WifiLocator.class, "lastResult", "cachedResult", "cachedFloor");
	}

	private static void clear(Class<?> type, String... names) throws Exception {
		for (String name : names) {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// The fields are static, so set takes null for the instance, and null is also the
			// value stored.
			field.set(null, null);
		}
	}

	void idle(long ms) {
		// Advances the main looper clock and runs the delayed messages that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** One advertisement from each of a floor's beacons (BEACON: B11, B12, ...) with a non-zero level. */
	public static void hear(String beacons, int... rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			for (int i = 0; i < rssi.length; i++) {
				// A level of 0 leaves that beacon out, so hear(BEACON, 0, -70) sends only B12.
				if (rssi[i] != 0) {
					callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(beacons + (i + 1)),
							ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), rssi[i], 0));
				}
			}
		}
	}

	/** Fingerprints load on reader threads once a floor is detected. */
	void awaitFingerprints() throws InterruptedException {
		FloorMap floor = manager.model.currentFloorNode;
		assertNotNull("no floor detected", floor);
		// Waits up to 200 × 10 ms = 2 s and does not fail on timeout; the later assertions catch a
		// fingerprint that never loaded.
		for (int i = 0; i < 200 && !(floor.isBusy() && floor.isComplete()); i++) {
			Thread.sleep(10);
		}
	}

	/** Metres from the estimate to a point; the engine's "latitude" getter holds X, the longitude. */
	double metresTo(double lon, double lat) {
		return PositioningEngine.distanceMeters(manager.getCurrentLatitude(), manager.getCurrentLongitude(), lon, lat);
	}

	@Test
	public void wifiFingerprintFindsFloorAndPosition() throws Exception {
		manager.setFlags(2);
		manager.startScanning();
		WifiManager wifi = activity.getSystemService(WifiManager.class);
		BroadcastReceiver receiver = null;
		Intent intent = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Found by type; if several are registered, the last one wins.
		for (BroadcastReceiver r : shadowOf(activity.getApplication()).getReceiversForIntent(intent)) {
			if (r instanceof WifiScanReceiver) {
				receiver = r;
			}
		}
		List<android.net.wifi.ScanResult> scan = new ArrayList<android.net.wifi.ScanResult>();
		int[] levels = {-60, -69, -75};
		for (int i = 0; i < levels.length; i++) {
			// Three access points, AP + 1 to AP + 3, at falling levels on 2412 MHz.
			scan.add(ShadowScanResult.newInstance("SampleHall", AP + (i + 1), "", levels[i], 2412));
		}
		// Each scan is delivered by hand and then taken away again, because the receiver asks for
		// the next scan at once and the shadow answers a scan that has results immediately.
		for (int i = 0; i < 6; i++) {
			shadowOf(wifi).setScanResults(scan);
			receiver.onReceive(activity, intent);
			shadowOf(wifi).setScanResults(Collections.<android.net.wifi.ScanResult>emptyList());
			// Six scans 3 s apart span 18 s of looper time.
			idle(3000);
			if (i == 0) {
				// After the first scan the direction text is the detected floor's name.
				assertEquals("1F", manager.getDirectionText());
				awaitFingerprints();
			}
		}
		// The estimate must lie within 6 m of longitude 11.580148, latitude 48.135180.
		assertTrue("estimate " + manager.getCurrentLatitude() + "," + manager.getCurrentLongitude(), metresTo(11.580148, 48.135180) < 6);
		assertEquals("only the last scan is kept", 1, ((WifiScanReceiver) receiver).scanBuffer.size());
		// Stopping ends the scan timer too.
		manager.stopScanning();
		// Twice the 3 s interval, so a timer still running would show as a queued message.
		idle(6000);
		assertFalse(manager.model.scanReceiverHelper.hasMessages(0));
	}

	@Test
	public void trilaterationFromFourBeacons() throws Exception {
		manager.setFlags(64);
		manager.startScanning();
		// B12 and B13 are heard at the same level, which the grouping must take in its stride, and
		// B14's advertisement comes without a scan record.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Up to 50 rounds of 100 ms, until the first estimate; a NaN longitude means none yet.
		for (int t = 0; t < 50 && Double.isNaN(manager.getCurrentLongitude()); t++) {
			hear(BEACON, -62, -66, -66);
			for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
				callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(BEACON + 4), null, -78, 0));
			}
			idle(100);
		}
		assertEquals("1F", manager.getDirectionText());
		// The very first estimate already lies on the corridor between B11 (lon 11.580027) and
		// B14 (lon 11.580564), nearest to B11.
		double lon = manager.getCurrentLatitude(), lat = manager.getCurrentLongitude();
		// 0.0002 degrees of latitude is about 22 m.
		assertTrue("estimate " + lon + "," + lat, lon > 11.580000 && lon < 11.580300 && Math.abs(lat - 48.13518) < 0.0002);
		// Once B14 is no longer heard, three beacons are too few for an estimate; the last one stays.
		for (int t = 0; t < 80; t++) {
			hear(BEACON, -62, -66, -66);
			idle(100);
		}
		assertFalse(Double.isNaN(manager.getCurrentLongitude()));
	}

	/** The engine takes at most 40 sightings; a limit keeps exactly that many. */
	@Test
	public void sightingLimitKeepsThatMany() {
		List<SmoothedReading> readings = new ArrayList<SmoothedReading>();
		for (int i = 0; i < 5; i++) {
			readings.add(new SmoothedReading(new Beacon()));
		}
		// A limit of 5 on five readings must keep all five.
		assertEquals(5, new RuleFilter().addRule(0, null, 1).applyRulesLimit(readings, 5).size());
	}

	@Test
	public void proximityNoticeNamesTheNearestBeacon() throws Exception {
		final List<Beacon> notices = new ArrayList<Beacon>();
		// An array, so the anonymous listener can count into it.
		final int[] gone = {0};
		manager.setPositionListener(new PositionListener() {
			@Override
			public void onPositionUpdate(Beacon beacon) {
				notices.add(beacon);
			}

			@Override
			public void onUpdate() {
				gone[0]++;
			}
		});
		manager.setFlags(256);
		manager.startScanning();
		// Only B11 and B12 are heard, B11 the louder.
		hear(BEACON, -60, -70);
		assertEquals(1, notices.size());
		assertEquals("Welcome to Sample Hall", notices.get(0).alias);
		// Once the best averaged level falls below -75 the notice is withdrawn.
		hear(BEACON, -95, -95);
		assertTrue(gone[0] > 0);
	}

	@Test
	public void headingFollowsAccelerometerAndMagnetometer() {
		manager.setFlags(32);
		manager.startScanning();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Lying flat with north along the top edge, then along the right edge (facing west).
		float[][] fields = {{0, 30, -40}, {30, 0, -40}};
		float[] expected = {0, -90};
		for (int i = 0; i < fields.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {0, 0, 9.81f}).setTimestamp(i).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
					.setValues(fields[i]).setTimestamp(i).build());
			// Heading within 1 degree: 0 facing north, -90 facing west.
			assertEquals(expected[i], manager.model.getHeading(), 1);
		}
	}
}
