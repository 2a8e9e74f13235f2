/*
 * Callback that receives a data record and its index for both short and long clicks in a pages
 * list.
 */
package com.dalledor.apps.iform.core.interfaces;

import com.dalledor.apps.iform.core.data.ZCDataRecord;

public interface PagesListClickListener {
	
	public void onRecordClicked(ZCDataRecord record, int index);
	public void onRecordLongClicked(ZCDataRecord record, int index);
}
