/*
 * Immutable node with an integer id and x/y coordinates, ordered by ascending id.
 */
package com.fenrovia.engine;

public class OsmNode implements Comparable{
      public final int id;
      public final double x;
      public final double y;
      OsmNode(int id,double x,double y) {
    	  this.id = id;
    	  this.x = x;
    	  this.y = y;
      }
      public int compareById(OsmNode other) {
  		// Comparisons rather than subtraction, so extreme ids cannot overflow.
  		return this.id > other.id ? 1 : (this.id == other.id ? 0 : -1);
  				
  	}

	@Override
	public int compareTo(Object o2) {
		
		return this.compareById((OsmNode)o2);
	}
}
