/*
 * Immutable coordinate pair used in Feature's centroid computation, tied to its owning Feature.
 */
package com.fenrovia.engine;

class Vertex2D
{
  final Feature owner;
  final double x;
  final double y;

  Vertex2D(Feature owner, double x, double y)
  {
    this.owner = owner;
    this.x = x;
    this.y = y;
  }
}
