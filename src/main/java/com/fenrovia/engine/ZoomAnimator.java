/*
 * Animates a one-level zoom as a scale ramp and then commits it to the map position. startZoom
 * sets view.animating and a target scale of 2 or 0.5; each message moves view.scaleFactor by +0.08
 * or -0.05, redraws and reposts after delayMs. Once the target is passed the scale resets to 1,
 * the zoom level changes by one, overlays are rebuilt, and more levels follow while
 * view.zoomOffset is non-zero.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ZoomAnimator extends Handler {
   private float targetScale;
   private boolean zoomIn;
   private WeakReference viewRef;
   public int delayMs = 10;

   ZoomAnimator(MapView view) {
      this.viewRef = new WeakReference(view);
   }

   public void scheduleStep(long delay) {
      this.removeMessages(0);
      Message message = this.obtainMessage(0);
      this.sendMessageDelayed(message, delay);
   }

   void startZoom(boolean zoomIn) {
      if(this.viewRef.get() != null) {
         ((MapView)this.viewRef.get()).animating = true;
      }

      this.zoomIn = zoomIn;
      if(zoomIn) {
         this.targetScale = 2.0F;
      } else {
         this.targetScale = 0.5F;
      }

      this.scheduleStep(0L);
   }

   public void handleMessage(Message message) {
      if(this.viewRef.get() != null) {
         MapView view = (MapView)this.viewRef.get();
         float remaining = this.targetScale - view.scaleFactor;
         if(this.targetScale > view.scaleFactor) {
            // From 1.0 the zoom-in ramp passes 2.0 on its thirteenth step (1 + 13*0.08 = 2.04),
            // about 130 ms at the default delay.
            view.scaleFactor += 0.08F;
         } else {
            view.scaleFactor -= 0.05F;
         }

         // The target scale was passed: commit one zoom level step.
         if(remaining > 0.0F && this.targetScale - view.scaleFactor < 0.0F || remaining < 0.0F && this.targetScale - view.scaleFactor > 0.0F) {
            view.scaleFactor = 1.0F;
            if(this.zoomIn) {
               view.getMapViewPosition().zoomAroundCenter((byte)(view.getMapViewPosition().getZoomLevel() + 1));
            } else {
               view.getMapViewPosition().zoomAroundCenter((byte)(view.getMapViewPosition().getZoomLevel() - 1));
            }

            view.rebuildOverlays();
            if(view.zoomOffset == 0) {
               view.animating = false;
               return;
            }

            // The next target comes from the sign of zoomOffset, which moves one step toward zero;
            // the level change itself follows zoomIn as set by startZoom.
            if(view.zoomOffset > 0) {
               this.targetScale = 2.0F;
               --view.zoomOffset;
            } else {
               this.targetScale = 0.5F;
               ++view.zoomOffset;
            }

            this.scheduleStep((long)this.delayMs);
         } else {
            this.scheduleStep((long)this.delayMs);
         }

         view.redraw();
      }

   }
}
