/*
 * Orders MapFeatures by descending priority, so higher values sort first.
 */
package com.fenrovia.engine;

import java.util.Comparator;

class PriorityComparator implements Comparator{
	public int comparePriority(MapFeature f1, MapFeature f2) {
		// For priorities 5 and 2 it returns -1, putting 5 ahead.
		return f1.priority < f2.priority ? 1 : (f1.priority == f2.priority ? 0 : -1);
				
	}

	@Override
	public int compare(Object o1, Object o2) {
		
		return this.comparePriority((MapFeature)o1,(MapFeature) o2);
	}

}
