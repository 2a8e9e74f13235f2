package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.ZCFont;

/**
 * Root of every element row of the page edit list. It holds the controller, the element and its
 * value, shows the element's label in element_label and, when element_details is a TextView, the
 * value as the element displays it. Subclasses bind their own views after calling super.
 */
public class ZCListViewItem extends LinearLayout {

    protected Context mContext;
    protected PageEditController mController;
    protected ZCElement mElement;
    protected Object mDataObject;
    private boolean mReadOnly;

    public ZCListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setController(PageEditController controller) {
        mController = controller;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        mElement = element;
        mDataObject = dataObject;
        if (element == null) {
            return;
        }
        View label = findViewById(R.id.element_label);
        if (label instanceof TextView) {
            TextView labelView = (TextView) label;
            labelView.setText(element.hasDynamicLabel() ? element.getDynamicLabel() : element.getLabel());
            labelView.setTextSize(ZCFont.defaultFontSize());
            labelView.setTypeface(ZCFont.defaultFontType());
        }
        View details = findViewById(R.id.element_details);
        if (details instanceof TextView) {
            ((TextView) details).setText(element.getDisplayData(dataObject, element.shouldHideTyping(),
                    element.getDynamicAttributesMap()));
        }
    }
}
