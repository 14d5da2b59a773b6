/*
 * Pairs a Beacon with a score and orders entries by descending score, so sorting puts the highest
 * first.
 */
package com.fenrovia.engine;

class ScoredEntry implements Comparable {
   final FloorMap owner;
   public final Beacon target;
   public final double score;

   ScoredEntry(FloorMap owner, Beacon target, double score) {
      this.owner = owner;
      this.target = target;
      this.score = score;
   }

   public int compareScore(ScoredEntry other) {
      // For scores 0.8 and 0.3 it returns -1, placing 0.8 ahead.
      return this.score > other.score ? -1 : (this.score == other.score ? 0 : 1);
   }

   public int compareTo(Object other) {
      return this.compareScore((ScoredEntry)other);
   }
}
