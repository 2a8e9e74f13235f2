/*
 * Stand-in for androidx.databinding:databinding-runtime's DataBindingUtil (not served by any
 * registry): inflates or takes a layout and asks the application's merged mapper for its binding.
 */
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
  private static final DataBinderMapper MAPPER = new DataBinderMapperImpl();
  private static DataBindingComponent defaultComponent;

  private DataBindingUtil() {
  }

  public static DataBindingComponent getDefaultComponent() {
    return defaultComponent;
  }

  /**
   * Inflates the layout; when it is attached to parent, the views it added to parent are its
   * roots (several for a merge layout).
   */
  public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
      ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
    boolean attached = parent != null && attachToParent;
    int before = attached ? parent.getChildCount() : 0;
    View view = inflater.inflate(layoutId, parent, attachToParent);
    if (!attached) {
      return bind(bindingComponent, view, layoutId);
    }
    return bindChildren(bindingComponent, parent, before, layoutId);
  }

  /** Sets the activity's content to the layout and binds it. */
  public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
    activity.setContentView(layoutId);
    ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    return bindChildren(defaultComponent, content, 0, layoutId);
  }

  /**
   * The binding of a root view inflated from a binding layout: the one made already, else a new
   * one for the layout named by the root's "layout/<name>_0" tag.
   */
  @SuppressWarnings("unchecked")
  public static <T extends ViewDataBinding> T bind(View root) {
    ViewDataBinding existing = ViewDataBinding.getBinding(root);
    if (existing != null) {
      return (T) existing;
    }
    Object tag = root.getTag();
    int layoutId = 0;
    if (tag instanceof String && ((String) tag).startsWith("layout")) {
      String text = (String) tag;
      String name = text.substring(text.indexOf('/') + 1, text.lastIndexOf('_'));
      layoutId = root.getResources().getIdentifier(name, "layout",
          root.getContext().getPackageName());
    }
    if (layoutId == 0) {
      throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
    }
    return bind(defaultComponent, root, layoutId);
  }

  private static <T extends ViewDataBinding> T bindChildren(DataBindingComponent bindingComponent,
      ViewGroup parent, int first, int layoutId) {
    int count = parent.getChildCount() - first;
    if (count == 1) {
      return bind(bindingComponent, parent.getChildAt(first), layoutId);
    }
    View[] roots = new View[count];
    for (int i = 0; i < count; i++) {
      roots[i] = parent.getChildAt(first + i);
    }
    return bind(bindingComponent, roots, layoutId);
  }

  @SuppressWarnings("unchecked")
  static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root,
      int layoutId) {
    return (T) MAPPER.getDataBinder(bindingComponent, root, layoutId);
  }

  @SuppressWarnings("unchecked")
  static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View[] roots,
      int layoutId) {
    return (T) MAPPER.getDataBinder(bindingComponent, roots, layoutId);
  }
}
