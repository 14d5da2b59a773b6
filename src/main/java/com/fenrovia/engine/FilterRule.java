package com.fenrovia.engine;

public class FilterRule {
	final ScanFilter owner;
	final String ssid;
	final long mac;
	final String macPrefix;
	/**
	 * 1 to list a result, 0 to exclude it. Other values are ignored by filterScans.
	 */
	final int mode;
	
    FilterRule(ScanFilter l, long m, String s, String p, int md)
    {
        owner = l;
        ssid = s;
        mac = m;
        macPrefix = p;
        mode = md;
    }
}
