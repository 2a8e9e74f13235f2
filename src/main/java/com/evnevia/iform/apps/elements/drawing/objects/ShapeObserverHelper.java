/*
 * Relays color and line weight changes to the current shape observer. Each method passes its
 * arguments through unchanged and does nothing when no observer is set.
 */
package com.evnevia.iform.apps.elements.drawing.objects;

import com.evnevia.iform.apps.elements.drawing.ObserverHelper;

public final class ShapeObserverHelper extends ObserverHelper<DrawingShape.ShapeObserver> {
   public final void colorChanged(int color) {
      DrawingShape.ShapeObserver activeObserver = this.getActiveObserver();
      if (activeObserver != null) {
         activeObserver.colorChanged(color);
      }

   }

   /**
    * Scale and the scaleChanged flag go through as given; no scaling is applied here.
    */
   public final void lineWeightChanged(float lineWeight, float scale, boolean scaleChanged) {
      DrawingShape.ShapeObserver activeObserver = this.getActiveObserver();
      if (activeObserver != null) {
         activeObserver.lineWeightChanged(lineWeight, scale, scaleChanged);
      }

   }
}
