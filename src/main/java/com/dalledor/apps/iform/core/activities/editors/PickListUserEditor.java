/*
 * A single-choice picklist of users. Options come from the element's action option list: each
 * user's name is the label and its primary key, a Long, is the key. The stored value is that Long
 * or null; any other value is cleared at start. Clicks and selection work as in PicklistEditor.
 */
package com.dalledor.apps.iform.core.activities.editors;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCUser;

import java.util.ArrayList;
import java.util.HashMap;

public class PickListUserEditor extends PicklistEditor {
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_picklist;
	}
	
	@Override
	protected ArrayList<Object> getSelectedKeyValueList() {
		ArrayList<Object> selectedKeyValueList = new ArrayList<Object>();
		Object currentObject = this._dataObject;
		if(currentObject instanceof Long) {
			Long keyValue = (Long)currentObject;
			selectedKeyValueList.add(keyValue);
		}
		return selectedKeyValueList;
	}
	
	@Override
	protected void initializeDataObject() {
		Object currentObject = this._dataObject;
		if(currentObject instanceof Long) {
			// NO OP
		}
		else {
			this._dataObject = null;
		}
	}
	
	@Override
	protected void initializeOptionList() {
		this._element.loadActionOptionList();
		ZCUser[] optionList = this._element.getActionOptionList();
		
		this.mOptionList = new ArrayList<HashMap<String, Object>>();
		if(optionList != null) {
			for(int index = 0; index < optionList.length; index++){
				ZCUser optionUser = optionList[index];
				String label = optionUser.getUserName();
				Long keyValue = optionUser.getPrimaryKey();
				
				HashMap<String, Object> optionMap = new HashMap<String, Object>();
				optionMap.put("label", label);
				optionMap.put("key_value", keyValue);
				// Here the sort order is just the position in the user array.
				optionMap.put("sort_order", index);
				this.mOptionList.add(optionMap);
			}
		}
	}
}
