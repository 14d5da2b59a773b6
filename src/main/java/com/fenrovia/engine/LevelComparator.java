/*
 * Sorts scan results strongest first, as ScanFilter.topScans uses it.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.Comparator;

class LevelComparator implements Comparator
{
    final ScanFilter owner;

    LevelComparator(ScanFilter filter)
    {
        owner = filter;
    }

    public int compare(ScanResult wr1, ScanResult wr2)
    {
        // For levels -40 and -70 this returns -30, so -40 sorts first.
        return wr2.level - wr1.level;
    }

    @Override
	public int compare(Object wr1, Object wr2) {
		return compare((ScanResult)wr1, (ScanResult)wr2);
	}
}
