/*
 * Keeps at most one observer: updateObserver replaces it, passing null clears it, and isActive
 * tells whether one is set.
 */
package com.evnevia.iform.apps.elements.drawing;

public abstract class ObserverHelper<T> {
   private T activeObserver;

   public ObserverHelper() {
   }

   protected final T getActiveObserver() {
      return this.activeObserver;
   }

   public final void updateObserver(T observer) {
      this.activeObserver = observer;
   }

   public final boolean isActive() {
      return this.activeObserver != null;
   }
}
