/*
 * Orders boxed doubles from largest to smallest, so binary searches keep lists in descending
 * order.
 */
package com.fenrovia.engine;

import java.util.Comparator;

class DescendingDoubleComparator implements Comparator {
  public int compareDescending(Double a, Double b) {
    return a.doubleValue() > b.doubleValue() ? -1 : a.doubleValue() < b.doubleValue() ? 1 : 0;
  }

  public int compare(Object a, Object b) {
    return compareDescending((Double)a, (Double)b);
  }
}
