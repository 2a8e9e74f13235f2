/*
 * An abstract binding for the drawing_floating_menu layout that holds final references to its 24
 * ImageView buttons and 7 LinearLayout groups, plus a DrawingViewModel variable. The constructor
 * stores each view it is given, and the elements DataBinderMapperImpl creates the portrait or
 * landscape concrete class based on the root tag. setDrawingViewModel is left to subclasses, while
 * getDrawingViewModel returns the protected field they can assign. The static inflate methods
 * build an instance from the same layout id through ViewDataBinding.inflateInternal.
 */
package com.evnevia.iform.apps.elements.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evnevia.iform.apps.elements.R;
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel;

public abstract class DrawingFloatingMenuBinding extends ViewDataBinding {
  /**
   * Each view field is public and final, assigned once by the constructor from the parameter with
   * the same name.
   */
  public final ImageView btnChooseIcon;

  public final ImageView btnChoosePhoto;

  public final ImageView btnChooseShape;

  public final ImageView btnEditText;

  public final ImageView btnEraserDraw;

  public final ImageView btnEraserLineWeight;

  public final ImageView btnEraserTool;

  public final ImageView btnIconDraw;

  public final ImageView btnIconTool;

  public final ImageView btnPaletteTool;

  public final ImageView btnPencilDraw;

  public final ImageView btnPencilLineWeight;

  public final ImageView btnPencilOpacity;

  public final ImageView btnPencilTool;

  public final ImageView btnPhotoDraw;

  public final ImageView btnPhotoTool;

  public final ImageView btnShapeDraw;

  public final ImageView btnShapeLineWeight;

  public final ImageView btnShapeTool;

  public final ImageView btnTakePhoto;

  public final ImageView btnTextDraw;

  public final ImageView btnTextFontSize;

  public final ImageView btnTextFontType;

  public final ImageView btnTextTool;

  /**
   * The LinearLayout fields come after the ImageView fields, both in the declarations and in the
   * constructor's parameter order.
   */
  public final LinearLayout llDrawingGroupEraser;

  public final LinearLayout llDrawingGroupIcons;

  public final LinearLayout llDrawingGroupImages;

  public final LinearLayout llDrawingGroupMain;

  public final LinearLayout llDrawingGroupPencil;

  public final LinearLayout llDrawingGroupShapes;

  public final LinearLayout llDrawingGroupText;

  /**
   * It is null until a subclass assigns it, because the constructor never sets it.
   */
  protected DrawingViewModel mDrawingViewModel;

  /**
   * The binding component, root view and local field count go to ViewDataBinding, and the views
   * follow in field order. Callers must pass them in exactly this order: every view parameter is
   * either an ImageView or a LinearLayout, so two swapped arguments of the same type would still
   * compile.
   */
  protected DrawingFloatingMenuBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView btnChooseIcon, ImageView btnChoosePhoto, ImageView btnChooseShape,
      ImageView btnEditText, ImageView btnEraserDraw, ImageView btnEraserLineWeight,
      ImageView btnEraserTool, ImageView btnIconDraw, ImageView btnIconTool,
      ImageView btnPaletteTool, ImageView btnPencilDraw, ImageView btnPencilLineWeight,
      ImageView btnPencilOpacity, ImageView btnPencilTool, ImageView btnPhotoDraw,
      ImageView btnPhotoTool, ImageView btnShapeDraw, ImageView btnShapeLineWeight,
      ImageView btnShapeTool, ImageView btnTakePhoto, ImageView btnTextDraw,
      ImageView btnTextFontSize, ImageView btnTextFontType, ImageView btnTextTool,
      LinearLayout llDrawingGroupEraser, LinearLayout llDrawingGroupIcons,
      LinearLayout llDrawingGroupImages, LinearLayout llDrawingGroupMain,
      LinearLayout llDrawingGroupPencil, LinearLayout llDrawingGroupShapes,
      LinearLayout llDrawingGroupText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnChooseIcon = btnChooseIcon;
    this.btnChoosePhoto = btnChoosePhoto;
    this.btnChooseShape = btnChooseShape;
    this.btnEditText = btnEditText;
    this.btnEraserDraw = btnEraserDraw;
    this.btnEraserLineWeight = btnEraserLineWeight;
    this.btnEraserTool = btnEraserTool;
    this.btnIconDraw = btnIconDraw;
    this.btnIconTool = btnIconTool;
    this.btnPaletteTool = btnPaletteTool;
    this.btnPencilDraw = btnPencilDraw;
    this.btnPencilLineWeight = btnPencilLineWeight;
    this.btnPencilOpacity = btnPencilOpacity;
    this.btnPencilTool = btnPencilTool;
    this.btnPhotoDraw = btnPhotoDraw;
    this.btnPhotoTool = btnPhotoTool;
    this.btnShapeDraw = btnShapeDraw;
    this.btnShapeLineWeight = btnShapeLineWeight;
    this.btnShapeTool = btnShapeTool;
    this.btnTakePhoto = btnTakePhoto;
    this.btnTextDraw = btnTextDraw;
    this.btnTextFontSize = btnTextFontSize;
    this.btnTextFontType = btnTextFontType;
    this.btnTextTool = btnTextTool;
    this.llDrawingGroupEraser = llDrawingGroupEraser;
    this.llDrawingGroupIcons = llDrawingGroupIcons;
    this.llDrawingGroupImages = llDrawingGroupImages;
    this.llDrawingGroupMain = llDrawingGroupMain;
    this.llDrawingGroupPencil = llDrawingGroupPencil;
    this.llDrawingGroupShapes = llDrawingGroupShapes;
    this.llDrawingGroupText = llDrawingGroupText;
  }

  /**
   * Each concrete class supplies this, so the base class only stores and returns the model.
   */
  public abstract void setDrawingViewModel(DrawingViewModel drawingViewModel);

  public DrawingViewModel getDrawingViewModel() {
    return mDrawingViewModel;
  }

  public static DrawingFloatingMenuBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Passes the default DataBindingComponent from DataBindingUtil to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DrawingFloatingMenuBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // inflateInternal inflates R.layout.drawing_floating_menu into root, attaching only when
    // attachToRoot is true, and returns the binding typed as this class.
    return ViewDataBinding.<DrawingFloatingMenuBinding>inflateInternal(inflater, R.layout.drawing_floating_menu, root, attachToRoot, component);
  }
}
