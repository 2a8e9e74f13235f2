/*
 * A cluster renderer for ZCMapMarker items that groups markers only when two or more fall into a
 * cluster. Each single marker is drawn with the icon resource its item supplies.
 */
package com.dalledor.apps.iform.core.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class MapRendered<T extends ZCMapMarker> extends DefaultClusterRenderer<T> {

	public MapRendered(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		super(context, map, clusterManager);
	}

	@Override
	protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
		// A cluster of size 1 is drawn as its lone marker, while size 2 or more is drawn as a
		// cluster bubble.
		return cluster.getSize() >= 2;
	}

	@Override
	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
		// The superclass applies its defaults first, and then the icon is replaced with the item's
		// own resource.
		super.onBeforeClusterItemRendered(item, markerOptions);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getResourceId()));
	}
}
