/*
 * Holds one beacon's identity, position, timing and RSSI data, plus fields filled in after parsing
 * such as beaconKey, serial and strength. copy() and clone() build a new Beacon that refers to the
 * same zone, fingerprint and linkedFeatures objects as the source. The comparators order beacons
 * by beaconKey, firstSeen or strength, and LocationEngine reads the bestRssi of beacons stored in
 * floor maps.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

public class Beacon {
	
	public FloorMap zone;
	int hitCount = 0;
	int flags;
	public double longitude;
	public double latitude;
	public long lastSeen;
	public long updatedAt;
	public String uuid = null;
	public String mac = null;
	public String alias = null;
	public List linkedFeatures = new ArrayList();
	public int seqNo = 0;
	public long firstSeen = 0L;
	
	//Post-parse attributes
	public long beaconKey = 0L;
	public String uuidPart = null;
	public String serial = null;
	public String minor = null;
	public String tag = null;
	public double strength = 0d;
	public int sortOrder = 0;
	public Fingerprint fingerprint = null;
	/**
	 * Starts at the lowest double so any real reading compares higher; a beacon that never got a
	 * reading fails every RSSI threshold test in LocationEngine.
	 */
	public double bestRssi = -Double.MAX_VALUE;
	public double lastRssi = -Double.MAX_VALUE;

	/**
	 * Takes the two hex digits at offsets 0, 3, 6, 9, 12 and 15, skipping the separator after each
	 * pair, and parses the twelve digits in base 16, so "0A:1B:2C:3D:4E:5F" gives 0x0A1B2C3D4E5F.
	 * A string shorter than 17 characters throws StringIndexOutOfBoundsException, and a non-hex
	 * digit throws NumberFormatException.
	 */
	public static long parseMacToLong( String mac ) {
		
		return Long.valueOf( mac.substring(0,2)+mac.substring(3,5)+mac.substring(6,8)+
				mac.substring(9,11)+mac.substring(12,14)+mac.substring(15,17), 16 );
		
	}

	
	/*
	 * Field-by-field copy; uuid, mac and alias are not copied and
	 * the linkedFeatures list is shared
	 */
	
	public Beacon copy() {
		
		Beacon clone = new Beacon();
				
		clone.hitCount = this.hitCount;
		clone.flags = this.flags;
		clone.seqNo = this.seqNo;
		clone.longitude = this.longitude;
		clone.latitude = this.latitude;
		clone.firstSeen = this.firstSeen;
		clone.beaconKey = this.beaconKey;
		clone.uuidPart = this.uuidPart;
		clone.serial = this.serial;
		clone.minor = this.minor;
		clone.tag = this.tag;
		clone.strength = this.strength;
		clone.sortOrder = this.sortOrder;
		clone.zone = this.zone;
		clone.fingerprint = this.fingerprint;
		clone.lastSeen = this.lastSeen;
		clone.updatedAt = this.updatedAt;
		clone.bestRssi = this.bestRssi;
		clone.lastRssi = this.lastRssi;
		// The linkedFeatures list is shared, so changes appear in both objects.
		clone.linkedFeatures = this.linkedFeatures;
		
		return clone;
		
	}
	
	public long getBeaconKey() {
		
		//Used by instances of BeaconKeyComparator;
		return this.beaconKey;
		
	}

	/**
	 * Returns the copy() result, so the clone keeps the same shared references.
	 */
	public Object clone() {
		
		return this.copy();	
		
	}


}
