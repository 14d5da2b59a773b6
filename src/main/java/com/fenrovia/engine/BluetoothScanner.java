/*
 * Runs Bluetooth LE scans and turns each sighting into per-beacon signal readings. The constructor
 * picks the platform path: a callback forwarder on API 18 to 20, or a low-latency
 * BluetoothLeScanner on API 21 and later. startScan starts one of four scanner helpers and,
 * depending on the host's flags, two periodic handlers. onDeviceFound feeds up to three key-sorted
 * lists: primaryDevices for beacons in host.site.connectors, secondaryDevices for those in
 * host.site.exits, and rankedDevices for any beacon seen. The listener hears onStarted once a
 * list's wait has passed, and onSightingsRemoved with copies of the ranked list.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BluetoothScanner {
   /**
    * When true, startScan switches the adapter on if it is disabled; the setting is shared by all
    * instances.
    */
   static boolean autoEnable = true;
   public TextView statusView = null;
   /**
    * startScan checks Build.MODEL against each entry, and a match selects kitKatScanner or
    * lollipopFallback instead of the default scanner for the API level.
    */
   private String[] modelKeywords = new String[]{"","","","",""};
   BluetoothAdapter adapter = null;
   private boolean hasLe = false;
   private boolean scanning = false;
   private boolean batchUpdates = false;
   /**
    * Set when the first primary reading arrives more than 5000 ms after startScan, so onStarted
    * fires at most once for it per scan; startScan resets it.
    */
   boolean primaryTimedOut = false;
   boolean secondaryTimedOut = false;
   private long scanStartTime;
   /**
    * Time the last new secondary entry was added, or of startScan; recordSecondary measures its
    * 2000 ms wait from here.
    */
   private long lastSecondaryTime;
   private List primaryDevicesRaw = new ArrayList();
   /**
    * Accessed through this synchronized wrapper and kept sorted by KeyComparator, so binary search
    * and insertion-point adds stay valid.
    */
   List<SmoothedReading> primaryDevices = Collections.synchronizedList(this.primaryDevicesRaw);
   private List secondaryDevicesRaw = new ArrayList();
   List<SmoothedReading> secondaryDevices = Collections.synchronizedList(this.secondaryDevicesRaw);
   /**
    * Holds every sighted beacon sorted by BeaconKeyComparator; filled only while flag 256 is set.
    */
   private List rankedDevices = Collections.synchronizedList(new ArrayList());
   List pendingDevices = new ArrayList();
   /**
    * startScan starts one of these four helpers, chosen by API level and model match; stopScan
    * stops all four.
    */
   private LegacyScanHandler legacyScanner = new LegacyScanHandler(this,this);
   private LeScanner kitKatScanner = new LeScanner(this);
   private LollipopScanHandler lollipopScanner = new LollipopScanHandler(this,this);
   private LollipopScanner lollipopFallback = new LollipopScanner(this);
   private StaleEntryHandler staleEntryHandler = new StaleEntryHandler(this);
   private GroupingHandler groupingHandler = new GroupingHandler(this);
   BluetoothAdapter.LeScanCallback leCallback = null;
   ScanCallback scanCallback = null;
   BluetoothLeScanner leScanner = null;
   ScanSettings scanSettings = null;
   SightingListener listener =null;
   PositioningEngine host;

   @TargetApi(value = 18)
   BluetoothScanner(PositioningEngine host) {
      this.host = host;
      // Without a package manager hasLe stays false, the platform fields stay null and startScan
      // never runs a scan.
      if(host.context.getPackageManager() != null) {
         this.hasLe = host.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
      }

      if(this.hasLe) {
         BluetoothManager manager = (BluetoothManager)host.context.getSystemService("bluetooth");
         this.adapter = manager.getAdapter();
         if(Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 18) {
            this.leCallback = new LeScanForwarder(this);
         } else if(Build.VERSION.SDK_INT >= 21) {
            this.leScanner = this.adapter.getBluetoothLeScanner();
            this.scanSettings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            this.scanCallback = new BleScanCallback(this);
         }
      }

   }

   /**
    * Builds a Beacon keyed by the parsed device address with the RSSI as strength, then routes it
    * by host flags: 32 or 16 to recordPrimary, 128 or 64 to recordSecondary, 256 to the ranked
    * list. Each route is taken independently.
    */
   final void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
      Beacon beacon = new Beacon();
      beacon.beaconKey = Beacon.parseMacToLong(device.getAddress());
      beacon.strength = (double)rssi;
      beacon.tag = device.getName();
      beacon.serial = device.getAddress();
      beacon.lastSeen = System.currentTimeMillis();
      if(this.host.hasFlag(32) || this.host.hasFlag(16)) {
         this.recordPrimary(beacon);
      }

      if(this.host.hasFlag(128) || this.host.hasFlag(64)) {
         this.recordSecondary(beacon);
      }

      if(this.host.hasFlag(256)) {
         // A negative result -(p+1) gives insertion point p, e.g. -3 inserts at index 2, which
         // keeps rankedDevices sorted.
         int index = Collections.binarySearch(this.rankedDevices, beacon, new BeaconKeyComparator());
         if(index < 0) {
            this.rankedDevices.add(-index - 1, beacon);
         } else {
            ((Beacon)this.rankedDevices.get(index)).updatedAt = System.currentTimeMillis() - ((Beacon)this.rankedDevices.get(index)).lastSeen;
            ((Beacon)this.rankedDevices.get(index)).lastSeen = System.currentTimeMillis();
            // Average the new reading with the stored one.
            ((Beacon)this.rankedDevices.get(index)).strength = (double)rssi * 0.5F + ((Beacon)this.rankedDevices.get(index)).strength * 0.5D;
         }

         // While a scan with flag 256 runs, each sighting sends the listener a new list built from
         // copy() of every ranked beacon.
         if(this.listener != null && this.batchUpdates) {
            List snapshot = Collections.synchronizedList(new ArrayList());
            // Iterating a synchronizedList needs a manual lock on the list, or a concurrent add
            // could throw ConcurrentModificationException.
            synchronized(this.rankedDevices) {
               Iterator iterator = this.rankedDevices.iterator();

               while(iterator.hasNext()) {
                  Beacon ranked = (Beacon)iterator.next();
                  snapshot.add(ranked.copy());
               }
            }

            this.listener.onSightingsRemoved(snapshot);
         }
      }

   }

   /**
    * Updates the smoothed reading for a known primary beacon, or adds one if the beacon is in
    * host.site.connectors; other beacons are dropped. Both lists must be sorted by key for the
    * binary searches.
    */
   private void recordPrimary(Beacon beacon) {
      if(!this.primaryTimedOut && System.currentTimeMillis() - this.scanStartTime > 5000L) {
         this.primaryTimedOut = true;
         if(this.listener != null) {
            this.listener.onStarted();
         }
      }

      SmoothedReading reading = new SmoothedReading(beacon);
      synchronized(this.primaryDevices) {
         int index = Collections.binarySearch(this.primaryDevices, reading, new KeyComparator());
         if(index >= 0) {
            double strength = beacon.strength;
            ((SmoothedReading)this.primaryDevices.get(index)).setRawValue(strength);
         } else {
            int knownIndex = Collections.binarySearch(this.host.site.connectors, beacon, new BeaconKeyComparator());
            if(knownIndex >= 0) {
               double strength = beacon.strength;
               // The new entry wraps the site's own Beacon rather than the sighted one and takes
               // the sighted strength as its first raw value.
               SmoothedReading known = new SmoothedReading((Beacon)this.host.site.connectors.get(knownIndex));
               known.setRawValue(strength);
               synchronized(this.primaryDevices) {
                  // Inserting at the insertion point keeps the list ordered; the outer lock
                  // already holds, and Java monitors are reentrant.
                  this.primaryDevices.add(-index - 1, known);
               }
            }

         }
      }
   }

   /**
    * Stops all four scanner helpers, not only the one started, then the handlers the current flags
    * enable; does nothing when no scan is running.
    */
   void stopScan() {
      if(this.hasLe && Build.VERSION.SDK_INT >= 18 && this.scanning) {
         this.legacyScanner.stop();
         this.kitKatScanner.stopLeScanning();
         this.lollipopScanner.stop();
         this.lollipopFallback.stopScan();
         if(this.host.hasFlag(32) || this.host.hasFlag(16)) {
            this.staleEntryHandler.stop();
         }

         if(this.host.hasFlag(128) || this.host.hasFlag(64)) {
            this.groupingHandler.stop();
         }

         if(this.host.hasFlag(256)) {
            this.batchUpdates = false;
         }

         this.scanning = false;
      }

   }

   void setListener(SightingListener listener) {
      this.listener = listener;
   }

   /**
    * Same flow as recordPrimary for beacons in host.site.exits, except the onStarted wait is 2000
    * ms since the last new exit entry or since startScan.
    */
   void recordSecondary(Beacon beacon) {
      if(!this.secondaryTimedOut && System.currentTimeMillis() - this.lastSecondaryTime > 2000L) {
         this.secondaryTimedOut = true;
         if(this.listener != null) {
            this.listener.onStarted();
         }
      }

      SmoothedReading reading = new SmoothedReading(beacon);
      int index = Collections.binarySearch(this.secondaryDevices, reading, new KeyComparator());
      if(index >= 0) {
         double strength = beacon.strength;
         ((SmoothedReading)this.secondaryDevices.get(index)).setRawValue(strength);
      } else {
         int knownIndex = Collections.binarySearch(this.host.site.exits, beacon, new BeaconKeyComparator());
         if(knownIndex >= 0) {
            double strength = beacon.strength;
            SmoothedReading known = new SmoothedReading((Beacon)this.host.site.exits.get(knownIndex));
            known.setRawValue(strength);
            synchronized(this.secondaryDevices) {
               this.secondaryDevices.add(-index - 1, known);
            }
            // Each newly added exit restarts the 2000 ms wait.
            this.lastSecondaryTime = System.currentTimeMillis();
         }

      }
   }

   /**
    * Requires LE support and API 18 or later; a call while already scanning is ignored.
    */
   void startScan() {
      if(this.hasLe && Build.VERSION.SDK_INT >= 18 && !this.scanning) {
         if(!this.adapter.isEnabled() && autoEnable) {
            this.adapter.enable();
         }

         boolean modelMatched = false;

         int index;
         for(index = 0; index < this.modelKeywords.length; ++index) {
            if(Build.MODEL.contains(this.modelKeywords[index])) {
               modelMatched = true;
            }
         }

         // Lists are emptied before any scanner starts, so readings from an earlier scan do not
         // mix in.
         this.primaryDevices.clear();
         this.secondaryDevices.clear();
         this.pendingDevices.clear();
         this.rankedDevices.clear();
         if(Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 21) {
            if(modelMatched) {
               this.kitKatScanner.startLeScanning();
            } else {
               this.legacyScanner.start();
            }
         } else if(Build.VERSION.SDK_INT >= 21) {
            if(modelMatched) {
               this.lollipopFallback.startScan();
            } else {
               this.lollipopScanner.start();
            }
         }

         if(this.host.hasFlag(32) || this.host.hasFlag(16)) {
            this.staleEntryHandler.start(100);
         }

         if(this.host.hasFlag(128) || this.host.hasFlag(64)) {
            this.host.solver.initialized = false;
            this.groupingHandler.start(100);
         }

         if(this.host.hasFlag(256)) {
            this.batchUpdates = true;
         }

         this.scanning = true;
         // Timeout flags and both timers are reset here, so the 5000 ms and 2000 ms waits count
         // from this start.
         this.primaryTimedOut = false;
         this.secondaryTimedOut = false;
         this.scanStartTime = System.currentTimeMillis();
         this.lastSecondaryTime = System.currentTimeMillis();
      }

   }
}
