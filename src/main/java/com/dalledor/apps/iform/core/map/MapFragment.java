/*
 * An abstract activity, built on SyncActivity, that switches a map screen between a read state and
 * a select-location state. Subclasses supply the layout id that onCreate inflates and the title
 * shown in read mode. Every state change goes through changeMapViewState, which refreshes the
 * action bar subtitle, shows the locator view only while selecting, and invalidates the menu.
 * After that invalidation, onPrepareOptionsMenu shows the select tick only in SELECT_LOCATION.
 * Back and the home button leave select mode before they close the screen, and the select action
 * returns the screen to READ.
 */
package com.dalledor.apps.iform.core.map;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.server.SyncActivity;
import com.dalledor.apps.iform.core.util.Util;

import java.util.HashMap;

/**
 * The base class to handle common logic of map functionality in select location mode.
 *
 */
public abstract class MapFragment extends SyncActivity {

	/**
	 * Read mode is the default state.
	 */
	protected MapViewState mMapViewState = MapViewState.READ;
	
	/**
	 * Change the state of the view of this map (READ, SELECT_LOCATION, etc).
	 */
	protected void changeMapViewState(MapViewState state_) {
		// Returning early when the state is unchanged avoids redundant action bar refreshes and
		// menu invalidation.
		if (mMapViewState == state_)
			return;
		
		mMapViewState = state_;		
		refreshActionBar();	
		
		// A subclass layout may lack the locator view, hence the null check; INVISIBLE rather than
		// GONE keeps its layout space reserved.
		View v = findViewById(R.id.map_locator);
		if (v != null) {
			v.setVisibility(mMapViewState == MapViewState.SELECT_LOCATION ? View.VISIBLE : View.INVISIBLE);
		}

		if (getSupportActionBar() != null){
			getSupportActionBar().invalidateOptionsMenu();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first drops out of any non-read state, so a second back press in READ is needed to
		// close the activity.
		if (mMapViewState != MapViewState.READ) {
			changeMapViewState(MapViewState.READ);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle in) {
		super.onCreate(in);
		setContentView(getLayoutResourceId());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (itemId == R.id.activity_page_map_action_select) {
			onSelectLocation();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Maps the select action's id to its tick drawable for Util.prepareActionBarMenuItems.
		HashMap <Integer, Integer> mapMenu = new HashMap<Integer, Integer>();
		mapMenu.put(R.id.activity_page_map_action_select, R.drawable.action_bar_tick);

		Util.prepareActionBarMenuItems(this, menu, mapMenu);		
		
		MenuItem mapSelectItem = menu.findItem(R.id.activity_page_map_action_select);		
		if (mapSelectItem != null) {
			mapSelectItem.setVisible(mMapViewState == MapViewState.SELECT_LOCATION);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Subclasses can override this to use the chosen location; this base version only returns the
	 * screen to READ.
	 */
	protected void onSelectLocation() {
		changeMapViewState(MapViewState.READ);
	}

	/**
	 * Show the title bar.
	 */
	protected void refreshActionBar() {
			
		// The subtitle stays empty for any state other than the two handled below.
		String subtitle = "";
		if (mMapViewState == MapViewState.READ)
			subtitle = getActionBarTitle();
		else if (mMapViewState == MapViewState.SELECT_LOCATION)
			subtitle = getString(R.string.activity_page_map_action_select_description);
				
		Util.prepareSupportActionBar(this, subtitle, true);
	}

	/**
	 * Abstract method for getting resource Id.
	 */
	protected abstract int getLayoutResourceId();

	/**
	 * Abstract method for getting  the title bar content.
	 */
	protected abstract String getActionBarTitle();

	public static enum MapViewState {
		READ,
		SELECT_LOCATION;
	}
}
