/*
 * Delivers a delayed single tap: if view.tapCount is still 1 when this runs, it resets the count
 * and passes the first coordinate pair to onTapMapPoint and the second to onTapScreenPoint.
 */
package com.fenrovia.engine;

class DeferredTapTask implements Runnable {
   final MapView view;
   final int firstX;
   final int firstY;
   final int secondX;
   final int secondY;

   DeferredTapTask(MapView view, int firstX, int firstY, int secondX, int secondY) {
      this.view = view;
      this.firstX = firstX;
      this.firstY = firstY;
      this.secondX = secondX;
      this.secondY = secondY;
   }

   public void run() {
      if(this.view.tapCount == 1) {
         this.view.tapCount = 0;
         this.view.onTapMapPoint(this.firstX, this.firstY);
         this.view.onTapScreenPoint(this.secondX, this.secondY);
      }

   }
}
