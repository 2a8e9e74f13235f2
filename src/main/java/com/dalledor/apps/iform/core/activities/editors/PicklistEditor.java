/*
 * A single-choice form of the multiselect editor. The stored value is the chosen String key
 * itself, or null. Any other stored value is cleared before the selection is read. The adapter is
 * switched to single-select, which shows radio buttons and keeps at most one key.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import com.dalledor.apps.iform.core.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PicklistEditor extends MultiselectEditor {
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_picklist;
	}

	@Override
	protected ArrayList<Object> getSelectedKeyValueList() {
		ArrayList<Object> selectedKeyValueList = new ArrayList<Object>();
		Object currentObject = this._dataObject;
		if(currentObject instanceof String) {
			String keyValue = (String)currentObject;
			selectedKeyValueList.add(keyValue);
		}
		return selectedKeyValueList;
	}

	@Override
	protected void initializeDataObject() {
		Object currentObject = this._dataObject;
		if(currentObject instanceof String) {
			// NO OP
		}
		else {
			this._dataObject = null;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object currentObject = this._dataObject;

		HashMap<String, Object> item = (HashMap<String, Object>)this.mPicklistAdapter.getItem(position);
		Object keyValue = item.get("key_value");
		
		// A null current value never equals the key, so it counts as no choice. Clicking the
		// chosen item clears it; clicking another replaces it, and addSelectedKeyValue drops the
		// previous key.
		if(keyValue.equals(currentObject)) {
			this.mPicklistAdapter.removeSelectedKeyValue(keyValue);
			this._dataObject = null;
		}
		else {
			this.mPicklistAdapter.addSelectedKeyValue(keyValue);
			this._dataObject = keyValue;
		}
		
		// Every visible row is rebound because the previously chosen row may change too. Child
		// indexes are offset by the first visible position: with positions 10 to 14 on screen,
		// children 0 to 4 are rebound.
		int start = this.mPicklist.getFirstVisiblePosition();
		
        for(int tempPosition = start, lastVisibleItemPosition = this.mPicklist.getLastVisiblePosition();tempPosition <= lastVisibleItemPosition; tempPosition++){      
              View childView = this.mPicklist.getChildAt(tempPosition - start);
              this.mPicklistAdapter.getView(tempPosition, childView, this.mPicklist);
        } 
	}

	@Override
	protected void onLayoutInflated(ViewStub stub, View v) {
		super.onLayoutInflated(stub, v);
		// Set after super, once the adapter exists.
		this.mPicklistAdapter.setIsSingleSelect(true);
	}
}
