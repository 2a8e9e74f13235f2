/*
 * Backs the option list with filtering and selection state. It keeps the full option list, a
 * filtered copy that every position refers to, and a list of selected keys. getView binds each
 * row's label and checks its control if the row's key is selected. In single-select mode, adding a
 * key replaces the previous one and rows show radio buttons instead of check boxes.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private ArrayList<HashMap<String, Object>> mOptionList = null;
	/**
	 * These are the rows shown: a copy of mOptionList, or only the entries whose label contains
	 * the query. getCount, getItem and getView all index this list.
	 */
	private ArrayList<HashMap<String, Object>> mCurrentOptionList = null;
	/**
	 * Stored lower-cased. It starts empty, which matches the unfiltered copy made in the
	 * constructor.
	 */
	private String mQueryString = "";
	private boolean mIsSingleSelect = false;
	/**
	 * Selected keys are compared with equals, so both String and Long keys work. A selected key
	 * may be filtered out of view.
	 */
	private ArrayList<Object> mSelectedKeyValue = null;
	
	public OptionListAdapter(Context context, ArrayList<HashMap<String, Object>> optionList) {
		this.mInflater = LayoutInflater.from(context);
		
		if(optionList == null) {
			optionList = new ArrayList<HashMap<String, Object>>();
		}
		this.mOptionList = optionList;
		this.mCurrentOptionList = new ArrayList<HashMap<String, Object>>(this.mOptionList);
		this.mSelectedKeyValue = new ArrayList<Object>();
	}
	
	public void addSelectedKeyValue(Object keyValue) {
		// In single-select mode a new key replaces the old one, so at most one stays selected.
		if(this.mIsSingleSelect == true && this.mSelectedKeyValue.size() >= 1) {
			this.mSelectedKeyValue.clear();
		}
		this.mSelectedKeyValue.add(keyValue);
	}

	@Override
	public int getCount() {
		return this.mCurrentOptionList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mCurrentOptionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OptionListViewHolder holder = null;
		if(convertView == null) {
			convertView = this.mInflater.inflate(R.layout.list_item_editor_picklist_option, null);
			holder = new OptionListViewHolder();
			ImageView iconImageView = (ImageView)convertView.findViewById(R.id.picklist_option_icon_image_view);
			holder.mLabel = (TextView)convertView.findViewById(R.id.picklist_option_icon_label_view);
			holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.picklist_option_icon_check_box);
			holder.mRadioButton = (RadioButton)convertView.findViewById(R.id.picklist_option_icon_radio_button);
			
			// The mode only takes effect when a row is first inflated. Recycled rows keep the
			// controls set at that time, so setIsSingleSelect must come before rows are created.
			if(this.mIsSingleSelect) {
				holder.mCheckBox.setVisibility(View.GONE);
				holder.mRadioButton.setVisibility(View.VISIBLE);
			}
			else {
				holder.mCheckBox.setVisibility(View.VISIBLE);
				holder.mRadioButton.setVisibility(View.GONE);
			}
			convertView.setTag(holder);
		}
		else {
			holder = (OptionListViewHolder)convertView.getTag();
		}
		HashMap<String, Object> entry = this.mCurrentOptionList.get(position);
		String label = (String)entry.get("label");
		holder.mLabel.setText(label);
		
		Object keyValue = entry.get("key_value");
		// Both controls get the same state; only the visible one matters.
		holder.mCheckBox.setChecked(this.mSelectedKeyValue.contains(keyValue));
		holder.mRadioButton.setChecked(this.mSelectedKeyValue.contains(keyValue));
		
		return convertView;
	}
	
	public void removeSelectedKeyValue(Object keyValue) {
		// Removes the first equal key; a key that is not selected is ignored.
		this.mSelectedKeyValue.remove(keyValue);
	}
	
	public void resetSelectedKeyValue() {
		this.mSelectedKeyValue.clear();
	}
	
	public void setIsSingleSelect(boolean value) {
		this.mIsSingleSelect = value;
	}
	
	/**
	 * Matching is a case-insensitive substring test on the label: the query "Ab" keeps "Tab" and
	 * "ABC". A null query counts as empty, an unchanged query returns early, and an empty one
	 * restores the full list. Callers must call notifyDataSetChanged afterwards, and every label
	 * must be non-null once a query is set.
	 */
	public void setQueryString(String queryString) {
		if(queryString == null) {
			queryString = "";
		}
		queryString = queryString.toLowerCase();
		if(this.mQueryString.equals(queryString) == true) {
			return;
		}
		this.mQueryString = queryString;
		
		if(this.mQueryString.isEmpty() == true) {
			this.mCurrentOptionList = new ArrayList<HashMap<String, Object>>(this.mOptionList);
		}
		else {
			this.mCurrentOptionList = new ArrayList<HashMap<String, Object>>();
			for(int index = 0; index < this.mOptionList.size(); index++) {
				HashMap<String, Object> entry = this.mOptionList.get(index);
				String label = (String)entry.get("label");
				label = label.toLowerCase();
				if(label.contains(this.mQueryString)) {
					this.mCurrentOptionList.add(entry);
				}
			}
		}
	}

	/**
	 * OptionListViewHolder
	 * 
	 * The option list view holder class is used to interact with
	 * the contents of the cell currently selected.
	 */
	protected static class OptionListViewHolder {
		public TextView mLabel;
		public CheckBox mCheckBox;
		public RadioButton mRadioButton;
	}
}
