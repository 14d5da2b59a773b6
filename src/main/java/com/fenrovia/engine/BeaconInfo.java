/*
 * Immutable record of one beacon's id, coordinates, device name and size in meters; the vendor
 * string is matched case-insensitively to pick the numeric type code.
 */
package com.fenrovia.engine;

class BeaconInfo {
	public final int id;
	public final int type; // 1 for MN-S01, 2 for MN-P01, 0 otherwise
	public final double latitude;
	public final double longitude;
	public final String name;
	public final float width;
	public final float height;

	BeaconInfo(int id, String vendor, double latitude, double longitude, String device_id, double meterX, double meterY) {
		this.id = id;
		if (vendor.equalsIgnoreCase("MN-S01")) {
			this.type = 1;
		} else if (vendor.equalsIgnoreCase("MN-P01")) {
			this.type = 2;
		} else {
			this.type = 0;
		}
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = device_id;
		// Narrowed to float, so meter sizes keep only about seven significant digits.
		this.width = (float)meterX;
		this.height = (float)meterY;
	}
}
