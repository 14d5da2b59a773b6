package com.fenrovia.engine;

public class PriorityPoint implements Comparable{
      public final int id;
      public final double x;
      public final double y;
      PriorityPoint(int id,double x,double y) {
    	  this.id = id;
    	  this.x = x;
    	  this.y = y;
      }
      public int compareById(PriorityPoint other) {
  		return this.id > other.id ? 1 : (this.id == other.id ? 0 : -1);
  				
  	}

	@Override
	public int compareTo(Object o2) {
		
		return this.compareById((PriorityPoint)o2);
	}
}
