/*
 * Holds typed references to the views of the list_item_sync_error_api_failure layout, whose root
 * must be a LinearLayout. inflate creates the layout and hands it to bind. bind looks up each
 * required child ID in a fixed order and either returns a binding or throws, naming the first ID
 * not found. Callers read the public final fields directly, so no lookup happens after bind. A
 * layout change that drops or renames one of the IDs makes bind fail at runtime instead of leaving
 * a field null.
 */
package com.dalledor.apps.iform.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalledor.apps.iform.core.R;

/**
 * Instances come only from bind, since the constructor is private, and every field is set once.
 */
public final class ListItemSyncErrorApiFailureBinding {
  /**
   * The inflated LinearLayout itself, handed out by getRoot so callers can attach the whole item.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found under R.id.iv_error_details_expand. Like every other field, it is non-null once bind
   * returns.
   */
  @NonNull
  public final ImageView ivErrorDetailsExpand;

  @NonNull
  public final LinearLayout llErrorDetails;

  @NonNull
  public final RelativeLayout rlElementDetails;

  @NonNull
  public final RelativeLayout rlErrorDetails;

  @NonNull
  public final RelativeLayout rlIdDetails;

  @NonNull
  public final RelativeLayout rlNameDetails;

  /**
   * Field names are the layout IDs in camel case; for example, tv_sync_error_name becomes
   * tvSyncErrorName.
   */
  @NonNull
  public final TextView tvErrorTitle;

  @NonNull
  public final TextView tvSyncErrorElement;

  @NonNull
  public final TextView tvSyncErrorEndpointUrl;

  @NonNull
  public final TextView tvSyncErrorId;

  @NonNull
  public final TextView tvSyncErrorIdText;

  @NonNull
  public final TextView tvSyncErrorName;

  @NonNull
  public final TextView tvSyncErrorNameText;

  @NonNull
  public final TextView tvSyncErrorResponse;

  /**
   * Called only from bind, which has already null-checked each argument.
   */
  private ListItemSyncErrorApiFailureBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivErrorDetailsExpand, @NonNull LinearLayout llErrorDetails,
      @NonNull RelativeLayout rlElementDetails, @NonNull RelativeLayout rlEndpointDetails,
      @NonNull RelativeLayout rlErrorDetails, @NonNull RelativeLayout rlIdDetails,
      @NonNull RelativeLayout rlNameDetails, @NonNull TextView tvErrorDetails,
      @NonNull TextView tvErrorTitle, @NonNull TextView tvSyncErrorElement,
      @NonNull TextView tvSyncErrorElementText, @NonNull TextView tvSyncErrorEndpointUrl,
      @NonNull TextView tvSyncErrorEndpointUrlText, @NonNull TextView tvSyncErrorId,
      @NonNull TextView tvSyncErrorIdText, @NonNull TextView tvSyncErrorName,
      @NonNull TextView tvSyncErrorNameText, @NonNull TextView tvSyncErrorResponse,
      @NonNull TextView tvSyncErrorResponseText) {
    this.rootView = rootView;
    this.ivErrorDetailsExpand = ivErrorDetailsExpand;
    this.llErrorDetails = llErrorDetails;
    this.rlElementDetails = rlElementDetails;
    this.rlErrorDetails = rlErrorDetails;
    this.rlIdDetails = rlIdDetails;
    this.rlNameDetails = rlNameDetails;
    this.tvErrorTitle = tvErrorTitle;
    this.tvSyncErrorElement = tvSyncErrorElement;
    this.tvSyncErrorEndpointUrl = tvSyncErrorEndpointUrl;
    this.tvSyncErrorId = tvSyncErrorId;
    this.tvSyncErrorIdText = tvSyncErrorIdText;
    this.tvSyncErrorName = tvSyncErrorName;
    this.tvSyncErrorNameText = tvSyncErrorNameText;
    this.tvSyncErrorResponse = tvSyncErrorResponse;
  }

  /**
   * Returns the same view object that was passed to bind.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The parent is used only to derive layout parameters, because inflation always passes
   * attachToRoot false. Attaching is done by hand afterwards, which needs a non-null parent when
   * attachToParent is true.
   */
  @NonNull
  public static ListItemSyncErrorApiFailureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_sync_error_api_failure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already-inflated tree whose root is a LinearLayout. Any other root makes the cast
   * at the end throw ClassCastException.
   */
  @NonNull
  public static ListItemSyncErrorApiFailureBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so after a break it still holds the ID that failed.
    int id;
    // Any null lookup breaks out to the error path below. Reaching the end of the block returns a
    // complete binding, so there is never a partial one.
    missingId: {
      id = R.id.iv_error_details_expand;
      ImageView ivErrorDetailsExpand = rootView.findViewById(id);
      if (ivErrorDetailsExpand == null) {
        break missingId;
      }

      // Checks run one after another. If both ll_error_details and tv_error_title were missing,
      // the message would name ll_error_details, the earlier check.
      id = R.id.ll_error_details;
      LinearLayout llErrorDetails = rootView.findViewById(id);
      if (llErrorDetails == null) {
        break missingId;
      }

      id = R.id.rl_element_details;
      RelativeLayout rlElementDetails = rootView.findViewById(id);
      if (rlElementDetails == null) {
        break missingId;
      }

      id = R.id.rl_endpoint_details;
      RelativeLayout rlEndpointDetails = rootView.findViewById(id);
      if (rlEndpointDetails == null) {
        break missingId;
      }

      id = R.id.rl_error_details;
      RelativeLayout rlErrorDetails = rootView.findViewById(id);
      if (rlErrorDetails == null) {
        break missingId;
      }

      id = R.id.rl_id_details;
      RelativeLayout rlIdDetails = rootView.findViewById(id);
      if (rlIdDetails == null) {
        break missingId;
      }

      id = R.id.rl_name_details;
      RelativeLayout rlNameDetails = rootView.findViewById(id);
      if (rlNameDetails == null) {
        break missingId;
      }

      id = R.id.tv_error_details;
      TextView tvErrorDetails = rootView.findViewById(id);
      if (tvErrorDetails == null) {
        break missingId;
      }

      id = R.id.tv_error_title;
      TextView tvErrorTitle = rootView.findViewById(id);
      if (tvErrorTitle == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_element;
      TextView tvSyncErrorElement = rootView.findViewById(id);
      if (tvSyncErrorElement == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_element_text;
      TextView tvSyncErrorElementText = rootView.findViewById(id);
      if (tvSyncErrorElementText == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_endpoint_url;
      TextView tvSyncErrorEndpointUrl = rootView.findViewById(id);
      if (tvSyncErrorEndpointUrl == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_endpoint_url_text;
      TextView tvSyncErrorEndpointUrlText = rootView.findViewById(id);
      if (tvSyncErrorEndpointUrlText == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_id;
      TextView tvSyncErrorId = rootView.findViewById(id);
      if (tvSyncErrorId == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_id_text;
      TextView tvSyncErrorIdText = rootView.findViewById(id);
      if (tvSyncErrorIdText == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_name;
      TextView tvSyncErrorName = rootView.findViewById(id);
      if (tvSyncErrorName == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_name_text;
      TextView tvSyncErrorNameText = rootView.findViewById(id);
      if (tvSyncErrorNameText == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_response;
      TextView tvSyncErrorResponse = rootView.findViewById(id);
      if (tvSyncErrorResponse == null) {
        break missingId;
      }

      id = R.id.tv_sync_error_response_text;
      TextView tvSyncErrorResponseText = rootView.findViewById(id);
      if (tvSyncErrorResponseText == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded.
      return new ListItemSyncErrorApiFailureBinding((LinearLayout) rootView, ivErrorDetailsExpand,
          llErrorDetails, rlElementDetails, rlEndpointDetails, rlErrorDetails, rlIdDetails,
          rlNameDetails, tvErrorDetails, tvErrorTitle, tvSyncErrorElement, tvSyncErrorElementText,
          tvSyncErrorEndpointUrl, tvSyncErrorEndpointUrlText, tvSyncErrorId, tvSyncErrorIdText,
          tvSyncErrorName, tvSyncErrorNameText, tvSyncErrorResponse, tvSyncErrorResponseText);
    }
    // getResourceName turns the numeric ID into its package:id/name form, for example one ending
    // in id/tv_error_title.
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws rather than returning null, so callers need no null check on the result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
