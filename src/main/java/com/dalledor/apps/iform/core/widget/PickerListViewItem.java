/*
 * A list row that edits an option-list element with a Spinner whose first entry is blank, followed
 * by the option labels. Picking an entry saves its sort order value through the controller; the
 * blank entry or no selection saves null. Binding loads the option list, creating it and caching
 * it on the element if absent, then rebuilds the adapter and preselects the entry whose sort order
 * equals the stored number. The listener is removed while this happens and is set again at the
 * end.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCOptionList;

import java.util.ArrayList;

public class PickerListViewItem extends ZCListViewItem implements AdapterView.OnItemSelectedListener
{

    private Spinner _picklist;
    private ZCOptionList _optionList;

    public PickerListViewItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

   @Override
   protected void onFinishInflate()
   {
      super.onFinishInflate();

      // The spinner must be found here, because binding uses it.
      _picklist = (Spinner) findViewById(R.id.element_picklist);
   }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        Integer value = null;

        // Position 0 is the blank entry; position n maps to sort order index n - 1, e.g. position
        // 2 gives getSortOrderArray()[1].
        if (position > 0)
        {
            value = _optionList.getSortOrderArray()[position - 1];
        }

        mController.saveObject(value, mElement.getPrimaryKey());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        mController.saveObject(null, mElement.getPrimaryKey());

    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject)
    {
        super.setElementAndDataObject(element, dataObject);

        _optionList = mElement.getOptionList();

        if (_optionList == null)
        {
            _optionList = new ZCOptionList(mElement.getOptionListId());
            _optionList.load();
            mElement.setOptionList(_optionList);
        }
        else
        {
            // An option list already cached on the element is loaded again on each bind.
            _optionList.load();
        }

        String[] labels = _optionList.getLabelArray();
        // One extra slot holds the leading blank entry.
        ArrayList<String> adapterValues = new ArrayList<>(labels.length + 1);
        adapterValues.add("");

        for (int i = 0; i < labels.length; i++)
        {
            adapterValues.add(labels[i]);
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, adapterValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The listener is detached so the adapter and selection are set without this item
        // listening, and is reattached at the end.
        _picklist.setOnItemSelectedListener(null);
        _picklist.setAdapter(adapter);
        // A read-only row shows its value but can't be changed.
        _picklist.setEnabled(!isReadOnly());

        // A null or non-number value leaves the new adapter on its blank entry.
        if (dataObject instanceof Number)
        {
           int val = ((Number)dataObject).intValue();

           // The stored value is a sort order value; its index is shifted by one for the blank
           // entry.
           for (int i = 0; i < _optionList.getSortOrderArray().length; i++)
           {
              if (_optionList.getSortOrderArray()[i] == val)
              {
                 _picklist.setSelection(i + 1);
                 break;
              }
           }
        }

        _picklist.setOnItemSelectedListener(this);
    }

}
