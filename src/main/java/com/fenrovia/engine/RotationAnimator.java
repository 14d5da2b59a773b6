/*
 * Eases the view's rotation toward a target through Handler messages: each step moves rotation 10%
 * of the remaining gap, applies it to the overlay controller, notifies changeCallback and reposts
 * after delayMs until within 0.2 of the target, then snaps.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class RotationAnimator extends Handler {
   private WeakReference viewRef;
   public int delayMs = 10;
   public boolean pending = false;
   private float target = 0.0F;

   /**
    * Flags fastZoomPending and queues a step that does nothing until animateTo sets pending.
    */
   RotationAnimator(MapView view) {
      view.fastZoomPending = true;
      this.viewRef = new WeakReference(view);
      this.scheduleStep(0L);
   }

   public void animateTo(float target) {
      this.target = target;
      this.pending = true;
      this.scheduleStep(0L);
   }

   public void scheduleStep(long delay) {
      this.removeMessages(0);
      Message message = this.obtainMessage(0);
      this.sendMessageDelayed(message, delay);
   }

   public void handleMessage(Message message) {
      if(this.pending && this.viewRef.get() != null) {
         MapView view = (MapView)this.viewRef.get();
         view.rotation = view.rotation * 0.9F + this.target * 0.1F;
         view.getOverlayController().setRotation(view.rotation);
         if(view.changeCallback != null) {
            view.changeCallback.onAnimationStep();
         }

         // From 0 to 90 the gap shrinks by 0.9 per step, so 58 steps pass before it drops below
         // 0.2 and snaps.
         if((double)Math.abs(view.rotation - this.target) < 0.2D) {
            view.rotation = this.target;
            view.getOverlayController().setRotation(view.rotation);
            this.pending = false;
         } else {
            this.scheduleStep((long)this.delayMs);
            view.redraw();
         }
      }

   }
}
