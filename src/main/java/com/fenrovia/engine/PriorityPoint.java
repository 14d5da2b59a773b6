package com.fenrovia.engine;

public class PriorityPoint implements Comparable{
      public final int priority;
      public final double x;
      public final double y;
      PriorityPoint(int prior,double X,double Y) {
    	  this.priority = prior;
    	  this.x = X;
    	  this.y = Y;
      }
      public int comparePriority(PriorityPoint f1) {
  		return this.priority > f1.priority ? 1 : (this.priority == f1.priority ? 0 : -1);
  				
  	}

	@Override
	public int compareTo(Object o2) {
		
		return this.comparePriority((PriorityPoint)o2);
	}
}
