/*
 * Row that binds a Boolean-like value to a switch. Binding reads the stored value into the switch.
 * Each flip by the user writes a Boolean back to mDataObject and saves it under the element's
 * primary key. A read-only row gets a disabled switch.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

/**
 * Toggle element row (type 6): a switch in the row saves a Boolean. A stored toggle loads back as
 * a number, 1.0 for on.
 */
public class ToggleListViewItem extends ZCInlineEditListViewItem implements CompoundButton.OnCheckedChangeListener {

    private CompoundButton mToggle;

    public ToggleListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mToggle = (CompoundButton) findViewById(R.id.element_toggle);
    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        super.setElementAndDataObject(element, dataObject);
        // A Number counts as on when it is non-zero, so 1.0 gives true and 0.0 gives false; null
        // or any other type gives false.
        boolean checked = dataObject instanceof Boolean ? (Boolean) dataObject
                : dataObject instanceof Number && ((Number) dataObject).doubleValue() != 0;
        // The listener is detached while the bound state is set; otherwise setChecked would fire
        // onCheckedChanged and save the value back during binding.
        mToggle.setOnCheckedChangeListener(null);
        mToggle.setChecked(checked);
        mToggle.setEnabled(!isReadOnly());
        mToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        mDataObject = isChecked;
        if (mController != null) {
            mController.saveObject(mDataObject, mElement.getPrimaryKey());
        }
    }

    @Override
    public void disable() {
        mToggle.setEnabled(false);
    }
}
