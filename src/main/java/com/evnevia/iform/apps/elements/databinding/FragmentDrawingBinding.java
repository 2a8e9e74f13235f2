/*
 * Looks up every view the drawing screen layout needs and holds each one in a typed, non-null
 * field. Callers either inflate the layout through one of the two inflate methods or pass an
 * already inflated root to bind. Both routes end in bind, the only caller of the private
 * constructor. bind checks each required id in a fixed order and throws at the first missing one,
 * naming that id's resource, so a binding object never holds a null view. The toolbar is stored as
 * its own nested binding rather than as a view.
 */
package com.evnevia.iform.apps.elements.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;

import com.evnevia.iform.apps.elements.R;
import com.evnevia.iform.apps.elements.drawing.DrawingView;
import com.evnevia.iform.apps.elements.drawing.DummyView;
import com.evnevia.iform.apps.elements.drawing.floatingmenu.DrawingFloatingMenu;
import com.evnevia.iform.apps.elements.drawing.objects.layouts.DrawingIconLayout;
import com.evnevia.iform.apps.elements.drawing.objects.layouts.DrawingImageOverlayLayout;
import com.evnevia.iform.apps.elements.drawing.objects.layouts.DrawingShapeLayout;
import com.evnevia.iform.apps.elements.drawing.objects.layouts.DrawingTextLayout;

public final class FragmentDrawingBinding {
  /**
   * Private root of the hierarchy, returned unchanged by getRoot as the same RelativeLayout that
   * bind received.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView btnClearDrawing;

  @NonNull
  public final ImageView btnRedo;

  @NonNull
  public final ImageView btnUndo;

  @NonNull
  public final ImageView btnZoom;

  @NonNull
  public final DrawingFloatingMenu drawingFloatingMenu;

  @NonNull
  public final DrawingIconLayout drawingIconLayout;

  @NonNull
  public final DrawingImageOverlayLayout drawingImageOverlayLayout;

  @NonNull
  public final DrawingShapeLayout drawingShapeLayout;

  @NonNull
  public final DrawingTextLayout drawingTextLayout;

  @NonNull
  public final DrawingView drawingview;

  @NonNull
  public final DummyView dummyView;

  /**
   * Unlike the other fields this is a binding, not a view, so toolbar widgets are reached through
   * its fields; the toolbar's root view itself is not kept in this class.
   */
  @NonNull
  public final EditorFragmentToolbarBinding editorToolbar;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final LinearLayout llBottomMenu;

  @NonNull
  public final ContentLoadingProgressBar pb;

  private FragmentDrawingBinding(@NonNull RelativeLayout rootView, @NonNull ImageView btnClearDrawing,
      @NonNull ImageView btnRedo, @NonNull ImageView btnUndo, @NonNull ImageView btnZoom,
      @NonNull DrawingFloatingMenu drawingFloatingMenu, @NonNull DrawingIconLayout drawingIconLayout,
      @NonNull DrawingImageOverlayLayout drawingImageOverlayLayout,
      @NonNull DrawingShapeLayout drawingShapeLayout, @NonNull DrawingTextLayout drawingTextLayout,
      @NonNull DrawingView drawingview, @NonNull DummyView dummyView,
      @NonNull EditorFragmentToolbarBinding editorToolbar, @NonNull ImageView ivBackground,
      @NonNull LinearLayout llBottomMenu, @NonNull ContentLoadingProgressBar pb) {
    this.rootView = rootView;
    this.btnClearDrawing = btnClearDrawing;
    this.btnRedo = btnRedo;
    this.btnUndo = btnUndo;
    this.btnZoom = btnZoom;
    this.drawingFloatingMenu = drawingFloatingMenu;
    this.drawingIconLayout = drawingIconLayout;
    this.drawingImageOverlayLayout = drawingImageOverlayLayout;
    this.drawingShapeLayout = drawingShapeLayout;
    this.drawingTextLayout = drawingTextLayout;
    this.drawingview = drawingview;
    this.dummyView = dummyView;
    this.editorToolbar = editorToolbar;
    this.ivBackground = ivBackground;
    this.llBottomMenu = llBottomMenu;
    this.pb = pb;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a parent container and
   * comes back unattached.
   */
  @NonNull
  public static FragmentDrawingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand afterwards. A non-null parent
    // still supplies layout params for the root, and bind receives the inflated root itself rather
    // than the parent, which LayoutInflater returns when it attaches.
    View root = inflater.inflate(R.layout.fragment_drawing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every id below must resolve under rootView, and findViewById also matches rootView itself. A
   * view of the wrong class at an id fails on the implicit cast with ClassCastException.
   */
  @NonNull
  public static FragmentDrawingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // The check order decides which id is reported: if both btn_redo and pb are missing, the
      // exception names btn_redo, because the block is left at the first null.
      id = R.id.btn_clear_drawing;
      ImageView btnClearDrawing = rootView.findViewById(id);
      if (btnClearDrawing == null) {
        break missingId;
      }

      id = R.id.btn_redo;
      ImageView btnRedo = rootView.findViewById(id);
      if (btnRedo == null) {
        break missingId;
      }

      id = R.id.btn_undo;
      ImageView btnUndo = rootView.findViewById(id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.btn_zoom;
      ImageView btnZoom = rootView.findViewById(id);
      if (btnZoom == null) {
        break missingId;
      }

      id = R.id.drawing_floating_menu;
      DrawingFloatingMenu drawingFloatingMenu = rootView.findViewById(id);
      if (drawingFloatingMenu == null) {
        break missingId;
      }

      id = R.id.drawing_icon_layout;
      DrawingIconLayout drawingIconLayout = rootView.findViewById(id);
      if (drawingIconLayout == null) {
        break missingId;
      }

      id = R.id.drawing_image_overlay_layout;
      DrawingImageOverlayLayout drawingImageOverlayLayout = rootView.findViewById(id);
      if (drawingImageOverlayLayout == null) {
        break missingId;
      }

      id = R.id.drawing_shape_layout;
      DrawingShapeLayout drawingShapeLayout = rootView.findViewById(id);
      if (drawingShapeLayout == null) {
        break missingId;
      }

      id = R.id.drawing_text_layout;
      DrawingTextLayout drawingTextLayout = rootView.findViewById(id);
      if (drawingTextLayout == null) {
        break missingId;
      }

      id = R.id.drawingview;
      DrawingView drawingview = rootView.findViewById(id);
      if (drawingview == null) {
        break missingId;
      }

      id = R.id.dummy_view;
      DummyView dummyView = rootView.findViewById(id);
      if (dummyView == null) {
        break missingId;
      }

      id = R.id.editor_toolbar;
      // Found by its id as a plain View and then passed to EditorFragmentToolbarBinding.bind,
      // which resolves the views inside it; later ids are checked only after that call returns.
      View editorToolbar = rootView.findViewById(id);
      if (editorToolbar == null) {
        break missingId;
      }
      EditorFragmentToolbarBinding binding_editorToolbar = EditorFragmentToolbarBinding.bind(editorToolbar);

      id = R.id.iv_background;
      ImageView ivBackground = rootView.findViewById(id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.ll_bottom_menu;
      LinearLayout llBottomMenu = rootView.findViewById(id);
      if (llBottomMenu == null) {
        break missingId;
      }

      id = R.id.pb;
      ContentLoadingProgressBar pb = rootView.findViewById(id);
      if (pb == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded. The cast requires the root to be a
      // RelativeLayout; any other type throws ClassCastException instead of the missing-view
      // error.
      return new FragmentDrawingBinding((RelativeLayout) rootView, btnClearDrawing, btnRedo, btnUndo,
          btnZoom, drawingFloatingMenu, drawingIconLayout, drawingImageOverlayLayout,
          drawingShapeLayout, drawingTextLayout, drawingview, dummyView, binding_editorToolbar,
          ivBackground, llBottomMenu, pb);
    }
    // getResourceName gives the full package:type/entry form, so a missing pb yields a message
    // ending in id/pb with the app package in front.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
