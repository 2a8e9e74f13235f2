/*
 * Adapts a fixed array of data records, taken from one marker or from a cluster, to
 * PagesListAdapter, with an extra row at position 0 that carries no record. getCount adds one for
 * that row. getItem, getItemId and getDataRecordForPosition shift positions down by one, so
 * position 1 maps to records[0] and position 3 maps to records[2].
 */
package com.dalledor.apps.iform.core.map;

import android.content.Context;

import com.google.maps.android.clustering.Cluster;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.widget.PagesController;
import com.dalledor.apps.iform.core.widget.PagesListAdapter;

public class MapMarkerListAdapter extends PagesListAdapter {

	public MapMarkerListAdapter(Context context, long pageId, Cluster<ZCMapMarker> clusterItem) {
		super(context, new PagesController(pageId, 0, 0, null, false));

		// The array is sized with getSize() and filled from getItems(), so both must report the
		// same count.
		records = new ZCDataRecord[clusterItem.getSize()];
		int index = 0;
		for (ZCMapMarker item : clusterItem.getItems()) {
			records[index++] = item.getZCDataRecord();
		}
	}

	public MapMarkerListAdapter(Context context, long pageId, ZCMapMarker mapMarker) {
		super(context, new PagesController(pageId, 0, 0, null, false));
		records = new ZCDataRecord[1];
		records[0] = mapMarker.getZCDataRecord();
	}

	@Override
	public int getCount() {
		return records.length + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : records[position - 1];
	}

	@Override
	public long getItemId(int position) {
		// Row 0 has no record, so it reports an id of 0.
		return position == 0 ? 0 : records[position - 1].getPrimaryKey();
	}

	@Override
	protected ZCDataRecord getDataRecordForPosition(int position) {
		// Precondition: position is at least 1, because position 0 maps to no record.
		ZCDataRecord record = records[position - 1];
		record.load();
		return record;
	}

	ZCDataRecord[] records;
}
