/*
 * A list item that adds nothing to ZCListViewItem beyond the constructor that layout inflation
 * calls.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LabelListViewItem extends ZCListViewItem {

    public LabelListViewItem(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

}
