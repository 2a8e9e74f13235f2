/*
 * Callback that receives the chosen support settings item as a string.
 */
package com.dalledor.apps.iform.core.settings;

public interface SupportItemClickListener {
    void onSupportItemClick(String item);
}
