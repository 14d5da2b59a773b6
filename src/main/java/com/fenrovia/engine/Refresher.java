/*
 * Runnable that tells the controller's navigation listener that the route was reset.
 */
package com.fenrovia.engine;

class Refresher implements Runnable {
  final NavigationController controller;

  Refresher(NavigationController controller)
  {
    this.controller = controller;
  }

  public void run()
  {
    this.controller.listener.onRouteReset();
  }
}
