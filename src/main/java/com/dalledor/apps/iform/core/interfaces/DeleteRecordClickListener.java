/*
 * Callback that receives a list position and a record's primary key so the implementer can delete
 * that record.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface DeleteRecordClickListener {
	public void onDeleteRecord(int position, long primaryKey);
}
