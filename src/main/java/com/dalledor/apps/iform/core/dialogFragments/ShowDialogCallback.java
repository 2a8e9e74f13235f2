/*
 * Lets code hand a dialog fragment and its tag to an implementer that shows it.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import androidx.fragment.app.DialogFragment;

public interface ShowDialogCallback {
    void showDialog(DialogFragment fragment, String tag);
}
