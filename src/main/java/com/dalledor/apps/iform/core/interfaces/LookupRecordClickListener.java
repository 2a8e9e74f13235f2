/*
 * Callback that receives a data record and its index, with separate methods for a tap on the
 * record and a tap on its eye control.
 */
package com.dalledor.apps.iform.core.interfaces;

import com.dalledor.apps.iform.core.data.ZCDataRecord;

public interface LookupRecordClickListener {
	public void onRecordClick(ZCDataRecord record, int recordIndex);
	public void onEyeClick(ZCDataRecord record, int recordIndex);
}
