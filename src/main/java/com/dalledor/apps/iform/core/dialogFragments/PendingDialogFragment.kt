/*
 * Pairs a queued dialog with the tag it will be shown under.
 */
package com.dalledor.apps.iform.core.dialogFragments

import androidx.fragment.app.DialogFragment

data class PendingDialogFragment(val dialog: DialogFragment, val tag: String)
