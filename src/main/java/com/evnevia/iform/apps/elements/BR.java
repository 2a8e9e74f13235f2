/*
 * Holds two int constants: _all as 0 and drawingViewModel as 1.
 */
package com.evnevia.iform.apps.elements;

public class BR {
  public static final int _all = 0;

  public static final int drawingViewModel = 1;
}
