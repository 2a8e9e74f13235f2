/*
 * Tracks a seek bar's value shifted by a fixed correction. getActualProgress returns the
 * constructor's initial value until the first progress change, and afterwards the latest progress
 * plus the correction.
 */
package com.evnevia.iform.apps.elements.drawing.floatingmenu;

import android.widget.SeekBar;

import org.jetbrains.annotations.NotNull;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
   private int actualProgress;
   private final int correction;

   public SeekBarListener(int actualProgress, int correction) {
      this.actualProgress = actualProgress;
      this.correction = correction;
   }

   public final int getActualProgress() {
      return this.actualProgress;
   }

   public final int getCorrection() {
      return this.correction;
   }

   public void onProgressChanged(@NotNull SeekBar seekBar, int progress, boolean fromUser) {
      // With correction 1, progress 0 gives 1 and progress 9 gives 10; the source of the change is
      // ignored.
      this.actualProgress = progress + this.correction;
   }

   public void onStartTrackingTouch(@NotNull SeekBar seekBar) {
   }

   public void onStopTrackingTouch(@NotNull SeekBar seekBar) {
   }
}
