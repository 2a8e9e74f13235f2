/*
 * Callback taking a non-null chooser item and its integer position.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs;

import org.jetbrains.annotations.NotNull;

public interface ChooserSelectionListener {
   void onItemSelected(@NotNull ChooserItem item, int position);
}
