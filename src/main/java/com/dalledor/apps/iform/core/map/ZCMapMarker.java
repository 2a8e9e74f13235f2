/*
 * Wraps one data record as a clusterable map item. Its icon is chosen from the record's upload and
 * draft state, and its position comes from the first entry in the controller's priority list that
 * yields a location. Both are computed once in the constructor. The position stays null when no
 * entry succeeds, and the controller leaves such markers off the map.
 */
package com.dalledor.apps.iform.core.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZCMapMarker implements ClusterItem {
	private int resourceId;
	private ZCDataRecord dataRecord;
	private LatLng mPosition;
	private ZCMapController.LocationPriorityList priorityList;
	private Location location;
	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getSnippet() {
		return null;
	}

	public ZCMapMarker(ZCDataRecord dataRecord, ZCMapController.LocationPriorityList priorityList) {
		this.dataRecord = dataRecord;
		this.priorityList = priorityList;
		setImageResourceIdAndLocation(dataRecord);
	}

	/**
	 * Later checks override earlier ones: upload status 100 or 200 picks done or partial, and
	 * anything else picks wait. Being a draft overrides the status, and being downloaded from the
	 * server overrides both. Example: a downloaded draft gets the download icon.
	 */
	private void setImageResourceIdAndLocation(ZCDataRecord dataRecord) {
		dataRecord.load();
		// sent

		switch (dataRecord.getUploadStatus()) {
			case 100:
				resourceId = R.drawable.map_record_done;
				break;
			case 200:
				resourceId = R.drawable.map_record_partial;
				break;
			default:
				resourceId = R.drawable.map_record_wait;
		}

		//draft
		if (dataRecord.isDraft()) {
			resourceId = R.drawable.map_record_draft;
		}

		//downloaded from server
		if (dataRecord.isDownloadedFromServer()) {
			resourceId = R.drawable.map_record_download;
		}

		int loopNumber = 0;
		ZLog.d("ZCMapMarker", "Is first location = " + priorityList.isFirstPriorityOnly());
		// With the flag set, only index 0 is tried; otherwise every entry is tried in order.
		if(priorityList.isFirstPriorityOnly() == true)
		{
			loopNumber = 1;
		}
		else
		{
			loopNumber = priorityList.size();
		}

		// Each branch breaks once it sets mPosition and otherwise moves on to the next entry.
		// Example: for [MODIFIED, CREATED] where the record has no modified location, the created
		// location is used.
		for(int i = 0; i < loopNumber; i++)
		{
			ZCElement element = null;
			ZCMapController.LocationPriority locationPriority = priorityList.get(i);
			long pageId = dataRecord.getPageId();
			// A Priority_TYPE_MAP entry uses the page's first element of data type 44, not an
			// element stored in the entry.
			if(locationPriority.getType()== ZCMapController.LocationPriority.LocationPriorityType.Priority_TYPE_MAP)
			{
				ZCElement[] elementForPageByDataType = ZCElement.getElementForPageByDataType(pageId, 44);
				if(elementForPageByDataType.length > 0) {
					element = elementForPageByDataType[0];
				}
				if(element != null) {
					ZCDataField dataFieldArrayListForElements = ZCDataField.getDataFieldForRecord(dataRecord.getPrimaryKey(), element.getPrimaryKey());
					if (dataFieldArrayListForElements != null) {
						dataFieldArrayListForElements.load();
						Object value = dataFieldArrayListForElements.getValue();
						if (value == null || (!(value instanceof ZCMap))) {
							continue;
						}
						ZCMap map1 = (ZCMap) value;
						// The location field is set only in the map branches, and it keeps the
						// last value read even when the loop continues past a null location.
						location = map1.getLocation();
						if (location == null) {
							continue;
						}
						mPosition = new LatLng(location.getLatitude(), location.getLongitude());
						break;
					}
				}
			}
			else if(locationPriority.getType()== ZCMapController.LocationPriority.LocationPriorityType.CREATED_LOCATION)
			{
				if(dataRecord.getCreatedLocation() == null || dataRecord.getCreatedLocation().getLocation() == null)
				{
					continue;
				}
				mPosition = new LatLng(dataRecord.getCreatedLocation().getLocation().getLatitude(), dataRecord.getCreatedLocation().getLocation().getLongitude());
				break;
			}
			else if(locationPriority.getType()== ZCMapController.LocationPriority.LocationPriorityType.MODIFIED_LOCATION)
			{
				if(dataRecord.getModifiedLocation() == null || dataRecord.getModifiedLocation().getLocation() == null)
				{
					continue;
				}
				mPosition = new LatLng(dataRecord.getModifiedLocation().getLocation().getLatitude(), dataRecord.getModifiedLocation().getLocation().getLongitude());
				break;
			}
			else if(locationPriority.getType()== ZCMapController.LocationPriority.LocationPriorityType.Priority_TYPE_OTHER)
			{
				element = locationPriority.getElement();
				element.load();
				ZLog.d("ZCMapMarker", "FAVOR_TYPE_OTHER elementId: "+ element.getPrimaryKey());
				int dataType = element.getDataType();
				if(dataType== 37)
				{
					ZCDataField dataFieldArrayListForElements = ZCDataField.getDataFieldForRecord(dataRecord.getPrimaryKey(), element.getPrimaryKey());
					if(dataFieldArrayListForElements != null) {
						dataFieldArrayListForElements.load();
						String value = (String) dataFieldArrayListForElements.getValue();
						if (value == null) {
							continue;
						}
						// Whitespace is stripped first, and either ':' or '=' is accepted.
						// Example: "Latitude: 12.5, Longitude = -3.25" becomes
						// "Latitude:12.5,Longitude=-3.25", giving (12.5, -3.25). When there is no
						// match, the loop moves on to the next entry.
						Pattern pattern = Pattern.compile("Latitude[:=](-?[0-9.]+),Longitude[:=](-?[0-9.]+)");
						Matcher matcher = pattern.matcher(value.replaceAll("\\s", ""));
						if (matcher.find()) {
							double latitude = Double.parseDouble(matcher.group(1));
							double longitude = Double.parseDouble(matcher.group(2));
							mPosition = new LatLng(latitude, longitude);
							break;
						}
					}
				}
				else if(dataType== 44)
				{
					element = locationPriority.getElement();
					element.load();
					ZCDataField dataFieldArrayListForElements = ZCDataField.getDataFieldForRecord(dataRecord.getPrimaryKey(), element.getPrimaryKey());
					if(dataFieldArrayListForElements == null)
					{
						continue;
					}
					dataFieldArrayListForElements.load();
					Object value = dataFieldArrayListForElements.getValue();
					if (value == null || (!(value instanceof ZCMap))) {
						continue;
					}
					ZCMap map1 = (ZCMap) value;
					location = map1.getLocation();
					if (location == null) {
						continue;
					}
					mPosition = new LatLng(location.getLatitude(), location.getLongitude());
					break;
				}
			}
		}
	}

	/**
	 * Returns null when no priority entry produced a location.
	 */
	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	public int getResourceId() {
		return resourceId;
	}

	public ZCDataRecord getZCDataRecord() {
		return dataRecord;
	}
}
