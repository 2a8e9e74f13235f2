/*
 * Maps a layout id and its root view or views to a binding object for the one layout registered
 * here, drawing_floating_menu. The static table turns R.layout.drawing_floating_menu into local
 * code 1. Any other id looks up as 0, and both getDataBinder overloads then return null. For the
 * registered id, the root tag picks the portrait or landscape binding class, and a missing or
 * unknown tag throws. collectDependencies returns only the base adapters mapper.
 */
package com.evnevia.iform.apps.elements;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evnevia.iform.apps.elements.databinding.DrawingFloatingMenuBindingImpl;
import com.evnevia.iform.apps.elements.databinding.DrawingFloatingMenuBindingLandImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for absent keys, and the checks
   * below treat values of 0 or less as unknown.
   */
  private static final int LAYOUT_DRAWINGFLOATINGMENU = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.drawing_floating_menu, LAYOUT_DRAWINGFLOATINGMENU);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DRAWINGFLOATINGMENU: {
          // The tag's folder prefix picks the class: "layout/" gives
          // DrawingFloatingMenuBindingImpl and "layout-land/" gives
          // DrawingFloatingMenuBindingLandImpl.
          if ("layout/drawing_floating_menu_0".equals(tag)) {
            // The single view is wrapped in a one-element array because both binding classes are
            // built from a View array.
            return new DrawingFloatingMenuBindingImpl(bindingComponent, new View[]{view});
          }
          if ("layout-land/drawing_floating_menu_0".equals(tag)) {
            return new DrawingFloatingMenuBindingLandImpl(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for drawing_floating_menu is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // This check runs before views[0] is read, and only the first view's tag is used to choose the
    // class.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DRAWINGFLOATINGMENU: {
          if ("layout/drawing_floating_menu_0".equals(tag)) {
            // Here the whole array is passed through, rather than a wrapped single view.
            return new DrawingFloatingMenuBindingImpl(bindingComponent, views);
          }
          if ("layout-land/drawing_floating_menu_0".equals(tag)) {
            return new DrawingFloatingMenuBindingLandImpl(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for drawing_floating_menu is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }
}
