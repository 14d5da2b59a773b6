/*
 * Orders SmoothedReading objects by the beaconKey of their source beacon, smallest first.
 */
package com.fenrovia.engine;

import java.util.Comparator;

/**
 * Comparator that sorts SmoothedReading objects by their beacon's key.
 */
public class KeyComparator implements Comparator {

    /**
     * Compares with > and == rather than subtraction, so large keys cannot overflow, and equal
     * keys give 0.
     */
    public int compareKey(SmoothedReading obj1, SmoothedReading obj2) {
        if (obj1.source.beaconKey > obj2.source.beaconKey) {
            return 1;
        }
        return obj1.source.beaconKey == obj2.source.beaconKey ? 0 : -1;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return this.compareKey((SmoothedReading) obj1, (SmoothedReading) obj2);
    }
}
