/*
 * Callback that OverlayManager.addItemAt invokes with each newly added item.
 */
package com.fenrovia.engine;

public abstract interface OnItemAddListener
{
  public abstract void onItemAdded(RouteOverlayItem item);
}
