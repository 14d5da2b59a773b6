/*
 * Callback interface that receives a tapped route overlay item.
 */
package com.fenrovia.engine;

public abstract interface OnItemTapListener
{
  public abstract void onItemTapped(RouteOverlayItem item);
}
