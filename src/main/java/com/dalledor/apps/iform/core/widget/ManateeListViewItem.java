/*
 * A list row that adds nothing to the base list item and only passes its constructor arguments up.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ManateeListViewItem extends ZCListViewItem
{
   public ManateeListViewItem(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

}
