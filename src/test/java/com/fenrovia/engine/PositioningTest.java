package com.fenrovia.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenrovia.engine")
public class PositioningTest {
	static final File SAMPLE = new File(System.getenv("POS_DATA") != null ? System.getenv("POS_DATA") : "stubs/cloud/data/sample");
	Activity activity;
	MapManager manager;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		SensorManager sm = activity.getSystemService(SensorManager.class);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		manager = new MapManager(activity);
		System.out.println("SAMPLE " + SAMPLE.getAbsolutePath() + " " + SAMPLE.isDirectory() + " idx=" + manager.model.loadBuildingIndex(SAMPLE) + " fl=" + manager.model.site.floors.size());
		manager.loadMap(SAMPLE);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Delivers one advertisement per beacon through the LE scanner callback the engine registered. */
	void hear(String[] macs, int[] rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			for (int i = 0; i < macs.length; i++) {
				cb.onScanResult(ScanSettingsAll, new ScanResult(adapter.getRemoteDevice(macs[i]),
						ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), rssi[i], System.nanoTime()));
			}
		}
	}
	static final int ScanSettingsAll = 1;

	@Test
	public void bleFingerprintFindsFloorAndPosition() throws Exception {
		manager.setFlags(32);
		manager.startScanning();
		for (int t = 0; t < 20 && !manager.isDirectionValid(); t++) {
			hear(new String[] {"C0:00:00:00:00:01", "C0:00:00:00:00:02", "C0:00:00:00:00:03"}, new int[] {-56, -66, -74});
			idle(500);
		}
		System.out.println("floors=" + manager.model.site.floors.size() + " conn=" + manager.model.site.connectors.size() + " cbs=" + shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size() + " prim=" + manager.model.bluetoothScanner.primaryDevices.size() + " zone=" + manager.model.getMatchedFloor() + " to=" + manager.model.bluetoothScanner.primaryTimedOut + " lis=" + manager.model.bluetoothScanner.listener + " now=" + System.currentTimeMillis() + " seen=" + manager.model.bluetoothScanner.primaryDevices.get(0).getTimestamp() + " up=" + android.os.SystemClock.uptimeMillis() + " log=" + LocationEngine.debugLog);
		assertEquals("f1", manager.getDirectionText());
		FloorMap floor = manager.model.currentFloorNode;
		for (int t = 0; t < 100 && !floor.isBusy(); t++) Thread.sleep(20);
		for (int t = 0; t < 10; t++) {
			hear(new String[] {"C0:00:00:00:00:01", "C0:00:00:00:00:02", "C0:00:00:00:00:03"}, new int[] {-56, -66, -74});
			idle(1100);
		}
		System.out.println("pos " + manager.getCurrentLatitude() + " " + manager.getCurrentLongitude() + " r=" + manager.model.routeResult.searchRadius);
		assertEquals(121.5, manager.getCurrentLatitude(), 0.0001);
		assertEquals(25.0, manager.getCurrentLongitude(), 0.0001);
	}
}
