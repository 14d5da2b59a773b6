/*
 * Immutable planar x/y pair tagged with a MapFeature, which uses it for projected polygon
 * vertices.
 */
package com.fenrovia.engine;

class ProjectedPoint {
   final MapFeature owner;
   final double x;
   final double y;

   ProjectedPoint(MapFeature owner, double x, double y) {
      this.owner = owner;
      this.x = x;
      this.y = y;
   }
}
