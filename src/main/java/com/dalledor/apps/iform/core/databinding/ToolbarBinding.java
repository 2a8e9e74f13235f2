/*
 * Wraps an already-inflated Toolbar view. With no inflate method, it is built only from existing
 * views, as the activity binding does.
 */
package com.dalledor.apps.iform.core.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

public final class ToolbarBinding {
  @NonNull
  private final Toolbar rootView;

  private ToolbarBinding(@NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException unless the view is a Toolbar.
    return new ToolbarBinding((Toolbar) rootView);
  }
}
