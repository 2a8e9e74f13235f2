/*
 * Callback contract through which a mask watcher reaches its edit field and publishes typed text
 * and remaining hint.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.widget.EditText;

public interface MaskFormattingTextWatcherListener
{
    EditText getTextWatcherEditText(MaskFormattingTextWatcher textWatcher);
    void updateHintMask(MaskFormattingTextWatcher textWatcher, String currentText, String hint);
}
