/*
 * Holds the drawing tool settings: one current color, a short history of recent colors, and one
 * settings object each for pencil, eraser, text, shape and icon. Each settings object is created
 * once and its getter returns that same instance, so changes made through it persist here.
 * setColor does not touch the history; rotateRecentColors must be called separately.
 */
package com.evnevia.iform.apps.elements.drawing;

import android.graphics.Color;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class DrawingData {
   private int color = Color.parseColor("#000000");
   @NotNull
   private final ArrayDeque<Integer> recentColors = new ArrayDeque<>();
   @NotNull
   private final PencilData pencil = new PencilData();
   @NotNull
   private final EraserData eraser = new EraserData();
   @NotNull
   private final TextData textData = new TextData();
   @NotNull
   private final ShapeData shape = new ShapeData();
   @NotNull
   private final IconData icon = new IconData();

   public final int getColor() {
      return this.color;
   }

   public final void setColor(int color) {
      this.color = color;
   }

   @NotNull
   public final int[] getRecentColors() {
      // Copies the deque into a new int array at call time, newest first; it is empty until the
      // first rotation.
      return CollectionsKt.toIntArray(this.recentColors);
   }

   @NotNull
   public final PencilData getPencil() {
      return this.pencil;
   }

   @NotNull
   public final EraserData getEraser() {
      return this.eraser;
   }

   @NotNull
   public final TextData getTextData() {
      return this.textData;
   }

   @NotNull
   public final ShapeData getShape() {
      return this.shape;
   }

   @NotNull
   public final IconData getIcon() {
      return this.icon;
   }

   // Keeps at most the four most recently used colors, newest first.
   public final void rotateRecentColors(int color) {
      // With A, B, C, D stored, rotating E gives E, A, B, C. Repeats are not removed, so rotating
      // A twice stores A two times.
      this.recentColors.addFirst(color);
      if (this.recentColors.size() > 4) {
         this.recentColors.removeLast();
      }

   }
}
