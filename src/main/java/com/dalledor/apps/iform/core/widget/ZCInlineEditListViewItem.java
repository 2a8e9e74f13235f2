package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalledor.apps.iform.core.data.ZCElement;

/**
 * A row whose value is edited in the row itself (buttons, seek bar, toggles) rather than in an
 * editor screen. isAssigned is true when the record already has a server id, so media edits are
 * flagged for upload.
 */
public class ZCInlineEditListViewItem extends ZCListViewItem {

    protected boolean isAssigned;

    public ZCInlineEditListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        super.setElementAndDataObject(element, dataObject);
        isAssigned = mController != null && mController.getDataRecord() != null
                && mController.getDataRecord().getServerId() > 0;
    }

    /**
     * Turns off in-row editing, e.g. when a permission the row needs is denied.
     */
    public void disable() {
        setEnabled(false);
    }
}
