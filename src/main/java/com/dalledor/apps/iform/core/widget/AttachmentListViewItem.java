/*
 * Attachment row that adds only the inflation constructor and takes all its behaviour from
 * ZCInlineEditListViewItem.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AttachmentListViewItem extends ZCInlineEditListViewItem {

	public AttachmentListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
