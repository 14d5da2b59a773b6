/*
 * Callbacks a navigation client implements to hear about path, position, route and status changes,
 * and about navigation starting and stopping.
 */
package com.fenrovia.engine;

import java.util.List;

public abstract interface NavigationListener
{
  public abstract void onPathUpdated(List path, int index);

  public abstract void onPositionUpdated(int distance, int stepType);

  public abstract void onRouteChanged(MapFeature route);

  /**
   * Refresher.run calls this.
   */
  public abstract void onRouteReset();

  public abstract void onStart();

  public abstract void onStatusChanged(int status);

  public abstract void onStop();
}
