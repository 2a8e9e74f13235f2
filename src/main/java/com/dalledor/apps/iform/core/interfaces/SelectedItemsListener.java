/*
 * Callback that receives the selected items as an untyped SparseArray.
 */
package com.dalledor.apps.iform.core.interfaces;

import android.util.SparseArray;

public interface SelectedItemsListener {
	public void itemsSelected(SparseArray items);
}
