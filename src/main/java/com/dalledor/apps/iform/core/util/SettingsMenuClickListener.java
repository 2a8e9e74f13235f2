/*
 * Callback that is passed an int identifying the settings menu entry that was clicked.
 */
package com.dalledor.apps.iform.core.util;

public interface SettingsMenuClickListener {

    void clickMenu(int menu);
}
