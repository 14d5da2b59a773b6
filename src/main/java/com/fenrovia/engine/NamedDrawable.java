/*
 * Pairs a string key with an icon scaled by its MapView, to the view's default size or a given
 * size; a null source leaves the drawable null. Instances order by key through compareTo.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

class NamedDrawable implements Comparable {
   final MapView view;
   private Drawable drawable = null;
   final String key;

   public NamedDrawable(MapView view, String key, Drawable source) {
      this.view = view;
      this.key = key;
      if(source != null) {

          this.drawable = view.scaleIconDefault(source);
      }
     
   }

   public NamedDrawable(MapView view, String key, Drawable source, int size) {
      this.view = view;
      this.key = key;
      if(source != null) {
         this.drawable = view.scaleIcon(source, size);
      }
   }

   public int compareKey(NamedDrawable other) {
      return this.key.compareTo(other.key);
   }

   Drawable getDrawable() {
      return this.drawable;
   }

   public int compareTo(Object other) {
      return this.compareKey((NamedDrawable)other);
   }
}
