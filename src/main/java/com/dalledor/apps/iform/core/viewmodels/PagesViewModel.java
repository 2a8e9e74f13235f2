/*
 * Keeps page-editing state across configuration changes: the active edit controller, the element
 * being edited, and whether the record has already been loaded. It is a plain holder with no
 * logic, and both references may be null.
 */
package com.dalledor.apps.iform.core.viewmodels;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.widget.PageEditController;

public final class PagesViewModel extends ViewModel {

  @Nullable private PageEditController pageEditController;
  @Nullable private ZCElement editingElement;
  /**
   * False until a caller sets it, so a fresh model reports no record loaded.
   */
  private boolean loadedRecord;

  @Nullable
  public final ZCElement getEditingElement() {
    return this.editingElement;
  }

  public final void setEditingElement(@Nullable ZCElement v) {
    this.editingElement = v;
  }

  public final boolean getLoadedRecord() {
    return this.loadedRecord;
  }

  public final void setLoadedRecord(boolean v) {
    this.loadedRecord = v;
  }

  @Nullable
  public final PageEditController getPageEditController() {
    return this.pageEditController;
  }

  public final void setPageEditController(@Nullable PageEditController v) {
    this.pageEditController = v;
  }
}
