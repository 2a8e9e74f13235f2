/*
 * Callback that receives the chosen external hardware settings item as a string.
 */
package com.dalledor.apps.iform.core.settings;

public interface ExternalHardwareItemClickListener {
    void onExternalHardwareItemClick(String item);
}
