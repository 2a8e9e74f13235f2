/*
 * Fills a list row's details text with four lines, each a bold label followed by a value: feature
 * id, global id, latitude and longitude, taken from a map data object. The base text row binds
 * first. When the data object is not a ZCMap, has no location, or has null ids, the matching
 * values stay empty strings, so all four labels are still shown.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCMap;

public class MapListViewItem extends TextListViewItem
{
    public MapListViewItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject)
    {
        // Runs before the details are written, because the setText below replaces whatever the
        // base class put into _details.
        super.setElementAndDataObject(element, dataObject);


        String latitude = "";
        String longitude = "";
        String objectId = "";
        String globalId = "";
        Location location = null;

        if(dataObject != null && dataObject instanceof ZCMap)
        {
            ZCMap zcMap = (ZCMap) dataObject;
            // A null location leaves latitude and longitude empty while the ids are still read.
            location = zcMap.getLocation();
            if(location != null)
            {
                latitude = Double.toString(location.getLatitude());
                longitude = Double.toString(location.getLongitude());
            }

            objectId = zcMap.getObjectId() != null ? zcMap.getObjectId() : "";
            globalId = zcMap.getGlobalId() != null ? zcMap.getGlobalId() : "";
        }

        Spannable label;
        label = new SpannableString(mContext.getResources().getString(R.string.map_feature_id) + ": ");
        // The bold span covers only the label and its ": " suffix; the value is appended as plain
        // text outside the exclusive span, so it stays unstyled.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setText starts the details afresh and every later line only appends, so this label must
        // be written first.
        _details.setText(label);
        _details.append(objectId + "\n");

        label = new SpannableString(mContext.getResources().getString(R.string.map_global_id) + ": ");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        _details.append(label);
        _details.append(globalId + "\n");

        label = new SpannableString(mContext.getResources().getString(R.string.location_latitude) + ": ");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        _details.append(label);
        _details.append(latitude + "\n");

        label = new SpannableString(mContext.getResources().getString(R.string.location_longitude) + ": ");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        _details.append(label);
        // The last value has no trailing newline, so the text does not end in an empty line.
        _details.append(longitude);
    }

}
