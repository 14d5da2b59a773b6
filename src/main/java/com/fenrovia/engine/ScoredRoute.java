package com.fenrovia.engine;

class ScoredRoute implements Comparable {
   final FloorMap owner;
   public final BssidKey route;
   public final double score;

   ScoredRoute(FloorMap owner, BssidKey route, double score) {
      this.owner = owner;
      this.route = route;
      this.score = score;
   }

   public int compareScore(ScoredRoute other) {
      return this.score > other.score ? -1 : (this.score == other.score ? 0 : 1);
   }

   public int compareTo(Object other) {
      return this.compareScore((ScoredRoute)other);
   }
}
