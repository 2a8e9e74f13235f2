/*
 * Row view that, once inflated, finds its element_details TextView and gives it the default ZCFont
 * size and typeface. The text itself comes from the base class binding in setElementAndDataObject.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.ZCFont;

/**
 * Label and text value row: the default row, text areas, locations and sub-forms.
 */
public class TextListViewItem extends ZCListViewItem {

    protected TextView _details;

    public TextListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _details = (TextView) findViewById(R.id.element_details);
        _details.setTextSize(ZCFont.defaultFontSize());
        _details.setTypeface(ZCFont.defaultFontType());
    }
}
