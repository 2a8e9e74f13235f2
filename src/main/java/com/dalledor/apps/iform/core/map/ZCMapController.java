/*
 * Builds map markers for the records of one page and clusters them on a Google map, using an
 * ordered priority list to choose which location of each record to show. The constructor builds
 * that list from the page's "map_priority" dynamic attribute, or from a default order if the
 * attribute is absent or unusable. A "map_priority" saved in preferences then overrides it, and
 * only after that are the markers and the cluster manager created. Later calls to
 * setLocationPriorityList replace the list only when it differs, and once the map is loaded a
 * change triggers refreshMap. Tapping a cluster or a single marker opens a MapMarkerDialog, and a
 * record click in that dialog is passed on to the UpdateRecordLocationListener.
 */
package com.dalledor.apps.iform.core.map;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.PagesController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ZCMapController implements ClusterManager.OnClusterClickListener<ZCMapMarker>, ClusterManager.OnClusterItemClickListener<ZCMapMarker>, MapMarkerDialog.OnDialogDataRecordClickListener {
	private static final String TAG = "ZCMapController";
	private UpdateRecordLocationListener updateRecordLocationListener;
	private Context context = null;
	private long pageId;
	public MapMarkerDialog mapMarkerDialog;
	private PagesController pagesController;
	private ArrayList<ZCMapMarker> mapMarkerList = new ArrayList<>();
	private ClusterManager<ZCMapMarker> clusterManager;
	private GoogleMap googleMap;
	private boolean mapLoaded = false;
	private LocationPriorityList mLocationPriorityList = new LocationPriorityList();
	public ZCMapController(Context context, PagesController pagesController, GoogleMap googleMap, Long pageId) {
		this.context = context;
		this.pagesController = pagesController;
		this.googleMap = googleMap;
		this.pageId = pageId;
		ZCPage page = new ZCPage(pageId);
		page.load();
		Map<String, String> dynamicAttribute = page.getDynamicAttributesMap();

		String savedDynamicAttribute = context.getSharedPreferences(Constants.PREFERENCE_FILE_SAVED_PAGED_ATTRIBUTES, 0)
				.getString(String.valueOf(pageId), null);

		// Boolean.valueOf gives true only for the string "true" (any case). True here later sets
		// firstPriorityOnly to false, so markers try every entry of the list; when the attribute
		// is absent or holds any other value, only the first entry is tried.
		boolean isFirstPriority = false;
		if(dynamicAttribute.containsKey("map_top_location_disable"))
		{
			isFirstPriority = Boolean.valueOf(dynamicAttribute.get("map_top_location_disable"));
		}

		if(dynamicAttribute.containsKey("map_priority"))
		{
			String mapPriorityString = dynamicAttribute.get("map_priority");
			Gson gson = new Gson();
			try {
				JsonArray jsonArray = gson.fromJson(mapPriorityString, JsonArray.class);
				// A null parse result and malformed JSON (caught below) both fall back to the
				// default order built from the page's elements.
				if(jsonArray != null)
				{
					createPriorityListFromJsonArray(jsonArray, isFirstPriority);
				}
				else
				{
					setLocationPriorityList(this.pagesController, isFirstPriority);
				}
			}
			catch (JsonSyntaxException e)
			{
				Log.e(TAG, e.getMessage());
				setLocationPriorityList(this.pagesController, isFirstPriority);
			}
		}
		else
		{
			setLocationPriorityList(this.pagesController, isFirstPriority);
		}

		// The saved preference is applied last, so it wins over the attribute. mapLoaded is still
		// false at this point, so replacing the list here only stores it and does not refresh the
		// map.
		if(savedDynamicAttribute != null)
		{
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(savedDynamicAttribute).getAsJsonObject();
			if(jsonObject.has("map_priority"))
			{
				JsonArray jsonArray = jsonObject.getAsJsonArray("map_priority");
				createPriorityListFromJsonArray(jsonArray, isFirstPriority);
			}
		}
		// Markers must exist before setUpClusterManager, because that method adds the current
		// mapMarkerList to the new cluster manager.
		initialMarkerList(mLocationPriorityList);
		setUpClusterManager();
	}

	/**
	 * Empties both the local marker list and the cluster manager's items, so clusterManager must
	 * already be set up.
	 */
	private void clearMapMakerList()
	{
		if(mapMarkerList!= null && mapMarkerList.size() > 0) {
			mapMarkerList.clear();
		}
		clusterManager.clearItems();
	}

	/**
	 * Each array entry is either an element name resolved against this page, or the name of
	 * CREATED_LOCATION or MODIFIED_LOCATION matched ignoring case. Order is kept, and elements
	 * whose data type is not 44 or 37 are dropped. Example: ["created_location", "A"], where A has
	 * type 37, gives [CREATED_LOCATION, A].
	 */
	private void createPriorityListFromJsonArray(JsonArray jsonArray, boolean isFirstPriority)
	{
		LocationPriorityList favorList = new LocationPriorityList();
		for(JsonElement jsonElement : jsonArray)
		{
			String elementId = jsonElement.getAsString();
			long primaryKey =  ZCElement.getElementIdFromElementName(elementId, pageId);
			ZCElement element = null;
			int dataType = -1;
			// Only a positive key is loaded. Otherwise dataType stays -1, and the entry survives
			// only if it names one of the two location types.
			if(primaryKey > 0)
			{
				element = new ZCElement(primaryKey);
				element.load();
				dataType = element.getDataType();
			}
			if(elementId.equalsIgnoreCase(LocationPriority.LocationPriorityType.CREATED_LOCATION.name()))
			{
				favorList.add(new LocationPriority(LocationPriority.LocationPriorityType.CREATED_LOCATION));
			}
			else if(elementId.equalsIgnoreCase(LocationPriority.LocationPriorityType.MODIFIED_LOCATION.name()))
			{
				favorList.add(new LocationPriority(LocationPriority.LocationPriorityType.MODIFIED_LOCATION));
			}
			else if(dataType != 44 && dataType != 37)
			{
				continue;
			}
			else
			{
				favorList.add(new LocationPriority(element));
			}
		}
		if(isFirstPriority)
		{
			favorList.setFirstPriorityOnly(false);
		}
		else
		{
			favorList.setFirstPriorityOnly(true);
		}
		setLocationPriorityList(favorList);
	}

	/**
	 * Appends to mapMarkerList without clearing it, so refreshMap clears first. Records whose
	 * marker found no position in any tried priority entry are not added. With no PagesController,
	 * nothing is added.
	 */
	private void initialMarkerList(LocationPriorityList locationPriorityList)
	{
		if(this.pagesController == null)
		{
			return;
		}

		this.pagesController.loadData();
		List<ZCDataRecord> items = Arrays.asList(this.pagesController.getItems());
		for(ZCDataRecord dataRecord : items)
		{
			ZCMapMarker marker = new ZCMapMarker(dataRecord, locationPriorityList);
			if(marker.getPosition() != null) {
				mapMarkerList.add(marker);
			}
		}
	}

	/**
	 * Does nothing when no UpdateRecordLocationListener has been registered.
	 */
	@Override
	public void OnDialogDataRecordClickListener(MapMarkerDialog mapMarkerDialog, long pageId, long RecordId,boolean isDraft) {
		ZLog.d(TAG, "Map clicked PageID: "+pageId + " RecordID: "+ RecordId +" isDraft = "+isDraft);
		if(updateRecordLocationListener != null) {
			updateRecordLocationListener.updateRecordLocation(RecordId, isDraft);
		}
	}

	public ArrayList<ZCMapMarker> getMapMarkerList() {
		return mapMarkerList;
	}

	public LocationPriorityList getmLocationPriorityList() {
		return mLocationPriorityList;
	}

	@Override
	public boolean onClusterClick(Cluster<ZCMapMarker> cluster) {
		mapMarkerDialog = new MapMarkerDialog(context, pageId, cluster);
		mapMarkerDialog.setOnDialogDataRecordClickListener(this);
		mapMarkerDialog.show();
		// Returning true tells the cluster manager the tap is handled, so its default behaviour is
		// skipped. The same holds for onClusterItemClick.
		return true;
	}

	/**
	 * Re-adds every current marker and forces a re-cluster so the added items are drawn. It
	 * assumes the items were cleared first, and it is a no-op before the cluster manager exists.
	 */
	private void rebuildClusterManager()
	{
		if(clusterManager != null) {
			if(mapMarkerList.size() > 0) {
				for (int i = 0; i < mapMarkerList.size(); i++) {
					clusterManager.addItem(mapMarkerList.get(i));
				}
			}
			clusterManager.cluster();
		}
	}

	/**
	 * The order matters: clearing, then rebuilding the markers with the current priority list,
	 * then re-adding them avoids duplicates and stale positions.
	 */
	public void refreshMap()
	{
		ZLog.d(TAG, "Map refresh");
		clearMapMakerList();
		initialMarkerList(mLocationPriorityList);
		rebuildClusterManager();
	}

	/**
	 * Registering the cluster manager as the camera-idle and marker-click listener lets zoom
	 * changes re-cluster and lets taps reach onClusterClick and onClusterItemClick. Setting
	 * mapLoaded afterwards enables refreshes on later priority changes.
	 */
	private void setUpClusterManager() {
		this.clusterManager = new ClusterManager<>(context, googleMap);
		googleMap.setOnCameraIdleListener(clusterManager);
		googleMap.setOnMarkerClickListener(clusterManager);

		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);
		clusterManager.setRenderer(new MapRendered<ZCMapMarker>(context, googleMap, clusterManager));
		if(mapMarkerList.size() > 0) {
			for (int i = 0; i < mapMarkerList.size(); i++) {
				clusterManager.addItem(mapMarkerList.get(i));
			}
		}
		mapLoaded = true;
	}

	/**
	 * The default order is: all data-type-44 elements, then MODIFIED_LOCATION, then
	 * CREATED_LOCATION, then all data-type-37 elements. Example: for a page with type-44 element A
	 * and type-37 element B the list is [A, MODIFIED, CREATED, B]; if only the first entry is
	 * used, only A is tried.
	 */
	public void setLocationPriorityList(PagesController pageController, boolean isFirstPriority)
	{
		LocationPriorityList locationPriorityList = new LocationPriorityList();
		ZCElement elementList[] = ZCElement.getElementForPageByDataType(pageController.getPage().getPrimaryKey(), 44);
		for(int i = 0; i < elementList.length; i++)
		{
			locationPriorityList.add(new LocationPriority(elementList[i]));
		}
		locationPriorityList.add(new LocationPriority(LocationPriority.LocationPriorityType.MODIFIED_LOCATION));
		locationPriorityList.add(new LocationPriority(LocationPriority.LocationPriorityType.CREATED_LOCATION));

		elementList = ZCElement.getElementForPageByDataType(pageController.getPage().getPrimaryKey(), 37);
		for(int i = 0; i < elementList.length; i++)
		{
			locationPriorityList.add(new LocationPriority(elementList[i]));
		}

		if(isFirstPriority)
		{
			locationPriorityList.setFirstPriorityOnly(false);
		}
		else
		{
			locationPriorityList.setFirstPriorityOnly(true);
		}
		setLocationPriorityList(locationPriorityList);
	}

	public void setUpdateRecordLocationListener(UpdateRecordLocationListener updateRecordLocationListener) {
		this.updateRecordLocationListener = updateRecordLocationListener;
	}

	@Override
	public boolean onClusterItemClick(ZCMapMarker zcMapMarker) {
		mapMarkerDialog = new MapMarkerDialog(context, pageId, zcMapMarker);
		mapMarkerDialog.setOnDialogDataRecordClickListener(this);
		mapMarkerDialog.show();
		return true;
	}

	/**
	 * The lists count as different when their sizes differ, when any position holds a non-equal
	 * entry (see LocationPriority.equals), or when the first-only flags differ. Example: the same
	 * entries with a flipped flag still count as a change. An unchanged list is discarded, so no
	 * refresh happens.
	 */
	public void setLocationPriorityList(LocationPriorityList locationPriorityList)
	{
		ZLog.d(TAG, locationPriorityList + " " +mLocationPriorityList);

		boolean hasChange = false;
		if(mLocationPriorityList.size() != locationPriorityList.size())
		{
			hasChange = true;
		}
		else
		{
			for (int i =0; i< mLocationPriorityList.size(); i++)
			{
				if(!mLocationPriorityList.get(i).equals(locationPriorityList.get(i)))
				{
					hasChange = true;
					break;
				}
			}
		}

		if(mLocationPriorityList.isFirstPriorityOnly() != locationPriorityList.isFirstPriorityOnly())
		{
			hasChange = true;
		}

		if(hasChange) {
			mLocationPriorityList = locationPriorityList;
			ZLog.d(TAG, "Priority list changed");
			// Before setUpClusterManager runs, refreshMap would call clearItems on a cluster
			// manager that does not exist yet, so during construction the new list is only stored.
			if (mapLoaded) {
				refreshMap();
			}
		}
	}

	/**
	 * One entry of the priority list. It is either a fixed location kind, with its label from
	 * string resources, or a form element (Priority_TYPE_OTHER) labelled with the element's own
	 * label. toString returns that label.
	 */
	public static class LocationPriority
	{
		public enum LocationPriorityType
		{
			CREATED_LOCATION,
			MODIFIED_LOCATION,
			Priority_TYPE_MAP,
			Priority_TYPE_OTHER;
		}

		private String mLabel = null;
		private LocationPriorityType mType = null;
		private ZCElement mElement = null;
		private Context EMContext = EMApplication.getInstance();
		public LocationPriority(LocationPriorityType type)
		{
			mType = type;

			switch (type)
			{
				case CREATED_LOCATION:
					mLabel = EMContext.getString(R.string.created_location);
					break;
				case MODIFIED_LOCATION:
					mLabel = EMContext.getString(R.string.modified_location);
					break;
				case Priority_TYPE_MAP:
					mLabel = EMContext.getString(R.string.map_widget_location);
					break;
				default:
					mLabel = "";
					break;
			}
		}
		/**
		 * Loads the element to read its label, so the element must not be null.
		 */
		public LocationPriority(ZCElement element)
		{
			this(LocationPriorityType.Priority_TYPE_OTHER);
			mElement = element;
			mElement.load();
			mLabel = mElement.getLabel();
		}

		/**
		 * Labels are ignored. Types must match, and for Priority_TYPE_OTHER the two elements'
		 * primary keys must also match.
		 */
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof LocationPriority)) return  false;
			LocationPriority inputLocationPriority = (LocationPriority)obj;
			if(this.mType != inputLocationPriority.getType())
			{
				return  false;
			}
			else if(this.mType == LocationPriorityType.Priority_TYPE_OTHER)
			{
				if(this.mElement.getPrimaryKey()!=inputLocationPriority.getElement().getPrimaryKey())
				{
					return  false;
				}
			}
			return true;
		}

		public ZCElement getElement() {
			return mElement;
		}
		public LocationPriorityType getType() {
			return mType;
		}

		@Override
		public String toString() {
			return mLabel;
		}
	}

	/**
	 * An ArrayList of priorities plus a flag. The flag defaults to true, meaning markers try only
	 * the first entry. The copying constructor keeps both the entries and the flag.
	 */
	public static class LocationPriorityList extends ArrayList<LocationPriority>
	{
		public boolean isFirstPriorityOnly() {
			return mFirstPriorityOnly;
		}

		public void setFirstPriorityOnly(boolean firstPriorityOnly) {
			mFirstPriorityOnly = firstPriorityOnly;
		}

		private boolean mFirstPriorityOnly = true;

		public LocationPriorityList(LocationPriorityList locationPriorityList) {
			super(locationPriorityList);
			this.setFirstPriorityOnly(locationPriorityList.isFirstPriorityOnly());
		}
		public LocationPriorityList()
		{
			super();
		}
	}

	public interface UpdateRecordLocationListener {
		void updateRecordLocation(long recordId, boolean isDraft);
	}
}
