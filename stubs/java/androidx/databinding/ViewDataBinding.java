/*
 * Stand-in for androidx.databinding:databinding-runtime's ViewDataBinding (not served by any
 * registry): the base of the generated bindings. It finds the bound views of an inflated layout
 * by their "layout/<name>_N" / "binding_N" tags or by id, observes the LiveData fields that
 * executeBindings registers, and re-runs the bindings on the main thread after a change, once the
 * lifecycle owner (if any) is started.
 */
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding extends BaseObservable {
  private static final Map<View, ViewDataBinding> BOUND_ROOTS =
      Collections.synchronizedMap(new WeakHashMap<View, ViewDataBinding>());
  private static Handler mainHandler;

  protected final DataBindingComponent mBindingComponent;
  private final View mRoot;
  private final LiveDataListener[] mLocalFieldObservers;
  private LifecycleOwner mLifecycleOwner;
  private boolean mPendingRebind;
  private final LifecycleEventObserver mStartObserver = (source, event) -> {
    if (event == Lifecycle.Event.ON_START) {
      executePendingBindings();
    }
  };
  private final Runnable mRebindRunnable = () -> {
    synchronized (this) {
      mPendingRebind = false;
    }
    if (mLifecycleOwner == null
        || mLifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
      executePendingBindings();
    }
  };

  protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
    mBindingComponent = (DataBindingComponent) bindingComponent;
    mRoot = root;
    mLocalFieldObservers = new LiveDataListener[localFieldCount];
  }

  /** Marker for the included layouts of a layout; the app's layouts include none. */
  public static class IncludedLayouts {
  }

  public abstract boolean setVariable(int variableId, Object value);

  public abstract void invalidateAll();

  public abstract boolean hasPendingBindings();

  protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

  protected abstract void executeBindings();

  public View getRoot() {
    return mRoot;
  }

  public LifecycleOwner getLifecycleOwner() {
    return mLifecycleOwner;
  }

  /** LiveData fields are observed only while this owner is active, and bindings wait for its start. */
  public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
    if (mLifecycleOwner == lifecycleOwner) {
      return;
    }
    if (mLifecycleOwner != null) {
      mLifecycleOwner.getLifecycle().removeObserver(mStartObserver);
    }
    mLifecycleOwner = lifecycleOwner;
    if (lifecycleOwner != null) {
      lifecycleOwner.getLifecycle().addObserver(mStartObserver);
    }
    for (LiveDataListener listener : mLocalFieldObservers) {
      if (listener != null) {
        listener.observe(lifecycleOwner);
      }
    }
  }

  /** Runs the bindings now if anything changed since the last run. */
  public void executePendingBindings() {
    if (hasPendingBindings()) {
      executeBindings();
    }
  }

  /** Schedules one run of the pending bindings on the main thread. */
  protected void requestRebind() {
    synchronized (this) {
      if (mPendingRebind) {
        return;
      }
      mPendingRebind = true;
    }
    synchronized (ViewDataBinding.class) {
      if (mainHandler == null) {
        mainHandler = new Handler(Looper.getMainLooper());
      }
    }
    mainHandler.post(mRebindRunnable);
  }

  /**
   * Observes liveData as local field localFieldId (null stops observing it); returns whether the
   * registration changed.
   */
  protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> liveData) {
    LiveDataListener current = mLocalFieldObservers[localFieldId];
    if (current != null) {
      if (current.liveData == liveData) {
        return false;
      }
      current.observe(null);
      mLocalFieldObservers[localFieldId] = null;
    }
    if (liveData != null) {
      LiveDataListener listener = new LiveDataListener(localFieldId, liveData);
      mLocalFieldObservers[localFieldId] = listener;
      listener.observe(mLifecycleOwner);
    }
    return true;
  }

  /** Remembers this binding as the one of its root views. */
  protected void setRootTag(View view) {
    BOUND_ROOTS.put(view, this);
  }

  protected void setRootTag(View[] views) {
    for (View view : views) {
      setRootTag(view);
    }
  }

  static ViewDataBinding getBinding(View root) {
    return BOUND_ROOTS.get(root);
  }

  protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater,
      int layoutId, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
    return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
        (DataBindingComponent) bindingComponent);
  }

  protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
      int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
    return mapBindings(bindingComponent, new View[] {root}, numBindings, includes, viewsWithIds);
  }

  /**
   * Slot N of the result holds the root tagged "layout/<name>_N", the view tagged "binding_N", or
   * the view whose id viewsWithIds maps to N.
   */
  protected static Object[] mapBindings(DataBindingComponent bindingComponent, View[] roots,
      int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
    Object[] bindings = new Object[numBindings];
    for (View root : roots) {
      collectBoundViews(root, true, bindings, viewsWithIds);
    }
    return bindings;
  }

  private static void collectBoundViews(View view, boolean isRoot, Object[] bindings,
      SparseIntArray viewsWithIds) {
    int index = -1;
    Object tag = view.getTag();
    if (tag instanceof String) {
      String text = (String) tag;
      if (isRoot && text.startsWith("layout")) {
        index = Integer.parseInt(text.substring(text.lastIndexOf('_') + 1));
      } else if (text.startsWith("binding_")) {
        index = Integer.parseInt(text.substring("binding_".length()));
      }
    }
    if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
      index = viewsWithIds.get(view.getId(), -1);
    }
    if (index >= 0 && bindings[index] == null) {
      bindings[index] = view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectBoundViews(group.getChildAt(i), false, bindings, viewsWithIds);
      }
    }
  }

  /** Turns a change of one observed LiveData into onFieldChange and, if it matters, a rebind. */
  private final class LiveDataListener implements Observer<Object> {
    final int localFieldId;
    final LiveData<?> liveData;

    LiveDataListener(int localFieldId, LiveData<?> liveData) {
      this.localFieldId = localFieldId;
      this.liveData = liveData;
    }

    void observe(LifecycleOwner owner) {
      liveData.removeObserver(this);
      if (owner != null) {
        liveData.observe(owner, this);
      }
    }

    @Override
    public void onChanged(Object value) {
      if (onFieldChange(localFieldId, liveData, 0)) {
        requestRebind();
      }
    }
  }
}
