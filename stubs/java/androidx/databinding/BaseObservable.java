/*
 * Stand-in for androidx.databinding:databinding-runtime's BaseObservable (not served by any
 * registry; databinding-common has only the Observable interface): keeps the property-change
 * callbacks and tells them of a change.
 */
package androidx.databinding;

import java.util.ArrayList;
import java.util.List;

public class BaseObservable implements Observable {
  private final List<OnPropertyChangedCallback> callbacks = new ArrayList<>();

  @Override
  public synchronized void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
    callbacks.add(callback);
  }

  @Override
  public synchronized void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
    callbacks.remove(callback);
  }

  /** Tells every callback that the property with this BR id changed. */
  public void notifyPropertyChanged(int fieldId) {
    List<OnPropertyChangedCallback> current;
    synchronized (this) {
      current = new ArrayList<>(callbacks);
    }
    for (OnPropertyChangedCallback callback : current) {
      callback.onPropertyChanged(this, fieldId);
    }
  }
}
