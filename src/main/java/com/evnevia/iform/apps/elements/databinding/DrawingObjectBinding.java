/*
 * Holds the three control images of a drawing object. inflate attaches the layout to a required
 * parent and passes that parent to bind, which looks up the delete, rotate and scale views by id
 * and fails on the first one missing.
 */
package com.evnevia.iform.apps.elements.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evnevia.iform.apps.elements.R;

public final class DrawingObjectBinding {
  @NonNull
  public final ImageView objectDelete;

  @NonNull
  public final ImageView objectRotate;

  @NonNull
  public final ImageView objectScale;

  private DrawingObjectBinding(@NonNull View rootView, @NonNull ImageView objectDelete,
      @NonNull ImageView objectRotate, @NonNull ImageView objectScale) {
    this.objectDelete = objectDelete;
    this.objectRotate = objectRotate;
    this.objectScale = objectScale;
  }

  @NonNull
  public static DrawingObjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // A parent is required because the layout is attached into it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The layout is attached to parent, so bind searches for the three views inside parent itself.
    inflater.inflate(R.layout.drawing_object, parent);
    return bind(parent);
  }

  @NonNull
  public static DrawingObjectBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it names the absent view; for example, it is
    // object_rotate if the rotate image is missing.
    missingId: {
      id = R.id.object_delete;
      ImageView objectDelete = rootView.findViewById(id);
      if (objectDelete == null) {
        break missingId;
      }

      id = R.id.object_rotate;
      ImageView objectRotate = rootView.findViewById(id);
      if (objectRotate == null) {
        break missingId;
      }

      id = R.id.object_scale;
      ImageView objectScale = rootView.findViewById(id);
      if (objectScale == null) {
        break missingId;
      }

      return new DrawingObjectBinding(rootView, objectDelete, objectRotate,
          objectScale);
    }
    // getResourceName throws if id is not a known resource, but id here always comes from a
    // constant in R.id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
