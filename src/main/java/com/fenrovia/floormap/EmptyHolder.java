/*
 * Carries no state, and its constructor does nothing.
 */
package com.fenrovia.floormap;

public class EmptyHolder {
  public EmptyHolder(){

  }
}
