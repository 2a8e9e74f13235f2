/*
 * Holds one selected icon item; it is null until setIconItem is called, and each later call
 * replaces it.
 */
package com.evnevia.iform.apps.elements.drawing;

import com.evnevia.iform.apps.elements.drawing.dialogs.ChooserItem;

public final class IconData {
   private ChooserItem.IconItem iconItem;

   public final ChooserItem.IconItem getIconItem() {
      return this.iconItem;
   }

   public final void setIconItem(ChooserItem.IconItem iconItem) {
      this.iconItem = iconItem;
   }
}
