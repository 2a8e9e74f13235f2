/*
 * Binding for a toolbar root that holds no view references; bind only checks that the root is
 * non-null and casts it to Toolbar.
 */
package com.evnevia.iform.apps.elements.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

public final class EditorFragmentToolbarBinding {
  private EditorFragmentToolbarBinding(@NonNull Toolbar rootView) {
  }

  @NonNull
  public static EditorFragmentToolbarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a Toolbar makes this cast throw ClassCastException.
    return new EditorFragmentToolbarBinding((Toolbar) rootView);
  }
}
