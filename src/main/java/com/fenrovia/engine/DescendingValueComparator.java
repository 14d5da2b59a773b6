package com.fenrovia.engine;

import java.util.Comparator;

/**
 * Comparator that sorts SmoothedReading objects by their smoothed value in descending order.
 */
public class DescendingValueComparator implements Comparator {

    /**
     * Higher smoothed values sort first; NaN compares as greater than everything, so it breaks
     * ordering consistency.
     */
    public int compareValue(SmoothedReading obj1, SmoothedReading obj2) {
        if (obj1.getSmoothed() > obj2.getSmoothed()) {
            return -1;
        }
        return obj1.getSmoothed() == obj2.getSmoothed() ? 0 : 1;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return this.compareValue((SmoothedReading) obj1, (SmoothedReading) obj2);
    }
}
