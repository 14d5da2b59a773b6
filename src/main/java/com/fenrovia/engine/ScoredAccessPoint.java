package com.fenrovia.engine;

class ScoredAccessPoint implements Comparable {
   final FloorMap owner;
   public final BssidKey accessPoint;
   public final double score;

   ScoredAccessPoint(FloorMap owner, BssidKey accessPoint, double score) {
      this.owner = owner;
      this.accessPoint = accessPoint;
      this.score = score;
   }

   public int compareScore(ScoredAccessPoint other) {
      // Higher scores sort first, e.g. 0.9 before 0.4; equal scores compare as 0.
      return this.score > other.score ? -1 : (this.score == other.score ? 0 : 1);
   }

   public int compareTo(Object other) {
      return this.compareScore((ScoredAccessPoint)other);
   }
}
