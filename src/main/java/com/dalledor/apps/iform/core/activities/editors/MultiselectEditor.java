/*
 * Edits a form value as a set of chosen option keys, shown as a searchable list with check boxes.
 * When the layout is inflated, the stored value is normalized into a key-to-true map, options are
 * loaded from the element, and an OptionListAdapter is seeded with the keys already chosen. Each
 * click toggles a key in both the adapter and the map, so the map is always the current answer.
 * The action bar search view sends each query change to the adapter, which filters rows by label.
 * Subclasses override the data and option hooks to store one key instead of a set.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.core.view.MenuItemCompat;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiselectEditor extends EditorBase
implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
	private static String TAG = "MultiselectEditor";
	protected OptionListAdapter mPicklistAdapter;
	/**
	 * One map per option with the keys "label", "key_value" and "sort_order", in source array
	 * order; the adapter keeps this list as its unfiltered set.
	 */
	protected ArrayList<HashMap<String, Object>> mOptionList = null;
	protected ListView mPicklist;
	protected SearchView mSearchView;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_multiselect;
	}
	
	@Override
	protected int getMenuResourceId() {
		return R.menu.activity_searchable_element_editor_action;
	}
	
	/**
	 * Returns the keys of the selection map; for any value that is not a HashMap the list is
	 * empty. Subclasses override this together with initializeDataObject when the stored value has
	 * another shape.
	 */
	protected ArrayList<Object> getSelectedKeyValueList() {
		ArrayList<Object> selectedKeyValueList = new ArrayList<Object>();
		Object currentObject = this._dataObject;
		if(currentObject instanceof HashMap) {
			HashMap<String, Boolean> currentKeySet = (HashMap<String, Boolean>)currentObject;
			for(String keyValue : currentKeySet.keySet()) {
				selectedKeyValueList.add(keyValue);
			}
			
		}
		return selectedKeyValueList;
	}
	
	/**
	 * Replaces the stored value with a new map: a copy when it was a HashMap, so toggling items
	 * leaves the original map untouched, and an empty map otherwise, so onItemClick can always
	 * cast it.
	 */
	protected void initializeDataObject() {
		Object currentObject = this._dataObject;
		if(currentObject != null && currentObject instanceof HashMap) {
			this._dataObject = new HashMap<String, Boolean>((HashMap<String, Boolean>)currentObject);
		}
		else {
			this._dataObject = new HashMap<String, Boolean>();
		}
	}
	
	protected void initializeOptionList() {
		this._element.initializeOptionList();
		ZCOptionList optionList = this._element.getOptionList();
		
		this.mOptionList = new ArrayList<HashMap<String, Object>>();
		if(optionList != null) {
			optionList.load();
			String[] labels = optionList.getLabelArray();
			String[] keyValues = optionList.getKeyValueArray();
			Integer[] sortOrder = optionList.getSortOrderArray();
			
			// The sort order array sets the count, so the label and key arrays must be at least as
			// long. sort_order is stored, but the list keeps array order.
			for(int index = 0; index < sortOrder.length; index++){
				String label = labels[index];
				String keyValue = keyValues[index];
				Integer sort_order = sortOrder[index];
				
				HashMap<String, Object> optionMap = new HashMap<String, Object>();
				optionMap.put("label", label);
				optionMap.put("key_value", keyValue);
				optionMap.put("sort_order", sort_order);
				this.mOptionList.add(optionMap);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the adapter's filtered list, so the key comes from getItem rather than
		// mOptionList. A click toggles the key in both the adapter selection and the data map,
		// keeping them equal: a key already present is removed from both.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> currentObject = (HashMap<String, Object>)this._dataObject;
		HashMap<String, Object> item = (HashMap<String, Object>)this.mPicklistAdapter.getItem(position);
		String keyValue = (String)item.get("key_value");
		
		if(currentObject.containsKey(keyValue)) {
			this.mPicklistAdapter.removeSelectedKeyValue(keyValue);
			currentObject.remove(keyValue);
		}
		else {
			this.mPicklistAdapter.addSelectedKeyValue(keyValue);
			currentObject.put(keyValue, true);
		}
		// Rebinds only the clicked row in place, so its check box shows the new state without a
		// full refresh.
		this.mPicklistAdapter.getView(position, view, this.mPicklist);
	}
	
	@Override
	protected void onLayoutInflated(ViewStub stub, View v) {		
		this.mPicklist = (ListView)findViewById(R.id.picklist);
		
		this.initializeDataObject();
		this.initializeOptionList();
		
		this.mPicklistAdapter = new OptionListAdapter(this, this.mOptionList);
		// The adapter selection is rebuilt from the data map, so the two start out equal.
		this.mPicklistAdapter.resetSelectedKeyValue();
		ArrayList<Object> selectedKeyValueList = this.getSelectedKeyValueList();
		for(Object keyValue : selectedKeyValueList) {
			this.mPicklistAdapter.addSelectedKeyValue(keyValue);
		}
		
		this.mPicklist.setAdapter(this.mPicklistAdapter);
		this.mPicklist.setOnItemClickListener(this);
	}
	
	/**
	 * Nothing to copy here: onItemClick writes each change straight into the data map.
	 */
	@Override
	protected void saveToDataObject() {
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		HashMap<Integer, Integer> iconMappings = new HashMap<Integer, Integer>();
		iconMappings.put(R.id.activity_searchable_element_editor_action_search, R.drawable.action_bar_search);
		Util.prepareActionBarMenuItems(this, menu, iconMappings);

		MenuItem searchItem = menu.findItem(R.id.activity_searchable_element_editor_action_search);
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				mSearchView.clearFocus();
	            return true;
			}
		});
		this.mSearchView = (SearchView)searchItem.getActionView();
		this.mSearchView.setOnQueryTextListener(this);
		
		int topTextColor = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
		
		// The styling below reaches SearchView internals by resource name and reflection. If any
		// step throws, the rest is skipped, the failure is logged, and the search view keeps its
		// default look.
		try {
			EditText searchViewEditText = (EditText)this.mSearchView.findViewById(this.getResources().getIdentifier("android:id/search_src_text", null, null));
			searchViewEditText.setTextColor(topTextColor);
			
			Class<?> searchViewEditTextClass = Class.forName("android.widget.SearchView$SearchAutoComplete");
			
			// The hint is three spaces, with the icon span placed over the middle one (indices 1
			// to 2).
			SpannableStringBuilder hintBuilder = new SpannableStringBuilder("   ");
			Drawable hintDrawable = this.getResources().getDrawable(R.drawable.action_bar_search).mutate();
			hintDrawable.setColorFilter(topTextColor, PorterDuff.Mode.MULTIPLY);
			
			Method getTextSizeMethod = searchViewEditTextClass.getMethod("getTextSize");
			// The icon side is 1.25 times the text size; for example, 16px text gives a 20px
			// square.
			double textSize = ((Float)getTextSizeMethod.invoke(searchViewEditText)).floatValue() * 1.25;
			hintDrawable.setBounds(0, 0, (int)textSize, (int)textSize);
			hintBuilder.setSpan(new ImageSpan(hintDrawable), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			Method setHintMethod = searchViewEditTextClass.getMethod("setHint", CharSequence.class);
			setHintMethod.invoke(searchViewEditText, hintBuilder);
			
			Field mCloseButtonField = SearchView.class.getDeclaredField("mCloseButton");
			mCloseButtonField.setAccessible(true);
			ImageView closeButtonField = (ImageView)mCloseButtonField.get(this.mSearchView);
			Drawable closeButtonDrawable = this.getResources().getDrawable(R.drawable.action_bar_search_view_cancel).mutate();
			// SRC_IN repaints the cancel icon fully in the top text color, while the hint icon
			// above is multiplied with it.
			closeButtonDrawable.setColorFilter(topTextColor, PorterDuff.Mode.SRC_IN);
			closeButtonField.setImageDrawable(closeButtonDrawable);
		}
		catch(Exception e) {
			ZLog.d(TAG, "Failed to customize search view: " + e.getMessage());
		}
		
		return true;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// setQueryString only swaps the list of rows, so the list view must be told the data
		// changed.
		this.mPicklistAdapter.setQueryString(newText);
		this.mPicklistAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Filtering already happened on each change, so submitting only drops focus.
		this.mSearchView.clearFocus();
		return true;
	}
}
