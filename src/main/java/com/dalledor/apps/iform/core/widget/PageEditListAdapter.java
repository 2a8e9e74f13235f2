/*
 * Connects a PageEditController to a ListView. Count, ids, enabled state, view types and view
 * creation all come from the controller, which also gets this adapter as its data-changed listener
 * and triggers notifyDataSetChanged. Besides full refreshes, the adapter offers targeted updates
 * for a probe row, a timer row or a single position. Each of these edits only the child view
 * currently on screen for that position and skips positions scrolled out of view, since getView
 * rebinds those when they return.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.Locale;

import uk.co.galnorio.thermalib.Device;

public class PageEditListAdapter extends BaseAdapter implements PageEditController.DataChangedListener
{

    private final PageEditController mController;
    private final ListView mListView;
    private LayoutInflater mInflater;

    public PageEditListAdapter(Context context, PageEditController _controller,
                               ListView _listView)
    {
        mController = _controller;
        // Registering before loadPageData lets a change fired during loading reach this adapter.
        mController.setOnDataChangedListener(this);
        mInflater = LayoutInflater.from(context);
        // mListView is still null here, so a single-position change fired during loading returns
        // early in onDataChanged(int).
        mController.loadPageData();
        mListView = _listView;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the ListView ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return mController.isEnabled(position);
    }

    @Override
    public int getCount()
    {
        return mController.getCount();
    }

    @Override
    public boolean hasStableIds()
    {
        // Stable ids depend on the controller returning a unique id per item that does not change
        // between refreshes.
        return true;
    }

    @Override
    public Object getItem(int position)
    {
        return mController.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return mController.getItemId(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        return mController.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
           // A new view comes from the controller; audio rows are disabled only at creation, when
           // the controller asks for it.
           convertView = mController.createView(position, mInflater, parent);

           if(convertView instanceof AudioListViewItem)
           {
              if(mController.shouldDisableAllAudioElements())
              {
                 AudioListViewItem listItem = (AudioListViewItem) convertView;
                 listItem.disable();
              }
           }
        }
        else if (convertView instanceof ZCListViewItem)
        {
           // A recycled item row is rebound to the new position; any other recycled view is
           // returned unchanged.
           mController.updateView(position, convertView, parent);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
        return mController.getViewTypeCount();
    }

    @Override
    public void onDataChanged()
    {
        notifyDataSetChanged();
    }


    public void updateProbeDescription(int position, Device device, Device.ConnectionState connectionState)
    {
        int startItem = mListView.getFirstVisiblePosition();
        int endItem = mListView.getLastVisiblePosition();
        // Only positions between the first and last visible rows have a child view to update.
        if (position >= startItem && position <= endItem)
        {
            int viewType = getItemViewType(position);
            if ( viewType == 41)
            {
                // OK, we definitely have a probe element. Get the view and update the description
                int childIndex = position - startItem;
                View probeElementView = mListView.getChildAt(childIndex);
                TextView deviceNameTextView = (TextView) probeElementView.findViewById(R.id.tv_device_name);
                TextView batteryTextView = (TextView) probeElementView.findViewById(R.id.tv_battery_percent);

                // When connected with a sensor at index 0, the row shows the device name and
                // battery; otherwise the device text shows the state name and the battery text is
                // left as it was.
                if(connectionState == Device.ConnectionState.CONNECTED)
                {
                    if(device.getSensor(0) != null)
                    {
                        deviceNameTextView.setText(device.getDeviceName());
                        // Locale.US keeps the digits in ASCII, and "%d%%" turns a level of 85 into
                        // "85%".
                        batteryTextView.setText(String.format(Locale.US,"%d%%", device.getBatteryLevel()));
                    }
                }
                else
                {
                    deviceNameTextView.setText(connectionState.toString());
                }
            }
        }
    }

    public void updateTimerTime(int position, String timerTimeString)
    {
        int startItem = mListView.getFirstVisiblePosition();
        int endItem = mListView.getLastVisiblePosition();
        if (position >= startItem && position <= endItem)
        {
            // Only a row of that view type is updated; any other row at the position is left
            // alone.
            int viewType = getItemViewType(position);
            if ( viewType == 47)
            {
                // OK, we definitely have a timer element. Get the view and update the time
                int childIndex = position - startItem;
                View timerElementView = mListView.getChildAt(childIndex);
                TextView timerTextView = (TextView) timerElementView.findViewById(R.id.element_details);
                timerTextView.setText(timerTimeString);
            }
        }
    }

    @Override
    public void onDataChanged(int position)
    {
        // Guards against calls made before the list view is set, which happens while the
        // constructor is loading data.
        if (mListView == null)
            return;

        int startItem = mListView.getFirstVisiblePosition();
        int endItem = mListView.getLastVisiblePosition();
        if (position >= startItem && position <= endItem)
        {
            View view = mListView.getChildAt(position - startItem);
            // Passing the existing child as convertView sends it through the rebind path instead
            // of creating a view; the returned view is not needed.
            getView(position, view, mListView);
        }
    }
}
