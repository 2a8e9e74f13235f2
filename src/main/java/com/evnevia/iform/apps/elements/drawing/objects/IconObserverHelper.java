/*
 * Forwards a color change to the current icon observer; when no observer is set, the call does
 * nothing.
 */
package com.evnevia.iform.apps.elements.drawing.objects;

import com.evnevia.iform.apps.elements.drawing.ObserverHelper;

public final class IconObserverHelper extends ObserverHelper<DrawingIcon.IconObserver> {
   public final void colorChanged(int color) {
      DrawingIcon.IconObserver activeObserver = this.getActiveObserver();
      if (activeObserver != null) {
         activeObserver.colorChanged(color);
      }

   }
}
