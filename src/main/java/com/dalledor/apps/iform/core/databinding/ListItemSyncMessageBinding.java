/*
 * Binds the list_item_sync_message layout, whose root is itself the TextView. bind therefore does
 * no child lookups and only casts the root, which the binding exposes as tvAfterSyncMessage.
 */
package com.dalledor.apps.iform.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalledor.apps.iform.core.R;

public final class ListItemSyncMessageBinding {
  @NonNull
  public final TextView tvAfterSyncMessage;

  private ListItemSyncMessageBinding(@NonNull TextView rootView,
      @NonNull TextView tvAfterSyncMessage) {
    this.tvAfterSyncMessage = tvAfterSyncMessage;
  }

  @NonNull
  public static ListItemSyncMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is added by hand after inflation, so attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.list_item_sync_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSyncMessageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout's root stops being a TextView.
    TextView tvAfterSyncMessage = (TextView) rootView;

    return new ListItemSyncMessageBinding((TextView) rootView, tvAfterSyncMessage);
  }
}
