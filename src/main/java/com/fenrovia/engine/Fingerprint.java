package com.fenrovia.engine;

/**
 * The iBeacon identity of a beaconlist.xml entry, taken from its IBEACON_* tags. The major and
 * minor stay text as the file gives them.
 */
public class Fingerprint {
	public final String prefix;
	public final String uuid;
	public final String major;
	public final String minor;
	public final int txPower1m;	// calibrated RSSI at 1 m, IBEACON_1MTXPOWER

	/**
	 * Values are stored as given; nothing checks the uuid format or that major and minor are
	 * numeric.
	 */
	Fingerprint(String prefix, String uuid, String major, String minor, int txPower1m) {
		this.prefix = prefix;
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.txPower1m = txPower1m;
	}
}
