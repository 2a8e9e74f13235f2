/*
 * Divider row in a list. It only passes its constructor arguments to ZCListViewItem.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;

public class DividerListViewItem extends ZCListViewItem {

	public DividerListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
