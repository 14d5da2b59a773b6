/*
 * Holds one ScanFilter rule: SSID, MAC and BSSID prefix, where null or 0 matches any. Mode 1 lists
 * a result and mode 0 excludes it.
 */
package com.fenrovia.engine;

public class FilterRule {
	final ScanFilter owner;
	final String ssid;
	final long mac;
	final String macPrefix;
	final int mode;
	
    FilterRule(ScanFilter filter, long macValue, String ssidValue, String prefix, int ruleMode)
    {
        owner = filter;
        ssid = ssidValue;
        mac = macValue;
        macPrefix = prefix;
        mode = ruleMode;
    }
}
