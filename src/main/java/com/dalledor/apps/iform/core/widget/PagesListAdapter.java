package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;

/**
 * An abstract adapter that shows page records as a table. Row 0 is a disabled header holding the
 * display-element labels. Each other row shows one record's display value per display element and
 * a status icon. Subclasses must supply getCount, getItem, getItemId and getDataRecordForPosition.
 * Column views are built in code and kept in a ViewHolder stored as the view's tag, and the holder
 * is rebuilt whenever its column count differs from the controller's label list.
 */
public abstract class PagesListAdapter extends BaseAdapter implements PagesController.DataChangedListener
{
    private final PagesController mController;
    private LayoutInflater mInflater;
    private Context mContext;

    public PagesListAdapter(Context context, PagesController controller)
    {
        mController = controller;
        mController.setOnDataChangedListener(this);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Row 0 is the header and can't be selected.
        return position != 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Header and record rows use separate view types, matching the count of two below.
        return (position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    /**
     * Caches the row's views so a recycled row can be refilled without lookups; columns and
     * separators are indexed by display-element position.
     */
    protected static class ViewHolder
    {
        public LinearLayout layoutContainer;
        public FrameLayout layoutBackground;
        public ImageView recordStatusImageView;
        public TextView[] textViewList;
        public View[] separatorViewList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // The cast assumes every recycled view was built by this method with a ViewHolder tag.
        if (convertView == null || ((ViewHolder) convertView.getTag()).textViewList.length
                != mController.getDisplayElementLabelList().length)
        {
            // Inflating without a parent means the layout's root layout parameters are not
            // applied.
            convertView = mInflater.inflate(R.layout.list_item_pages, null);

            // Create ViewHolder
            viewHolder = new ViewHolder();

            // Initialize record values
            int elementSize = mController.getDisplayElementLabelList().length;

            // Create view list
            viewHolder.layoutBackground = (FrameLayout) convertView.findViewById(R.id.record_list_item_layout_background);

            // Create containers
            viewHolder.layoutContainer = (LinearLayout) convertView.findViewById(R.id.record_list_item_layout_base);
            // The column count is fixed when the view is created. If the display element list
            // changes, recycled views with the old count are replaced. The separator array leaves index 0 null,
            // because separators go only between columns.
            viewHolder.textViewList = new TextView[elementSize];
            viewHolder.separatorViewList = new View[elementSize];
            viewHolder.recordStatusImageView = (ImageView) convertView.findViewById(R.id.record_list_item_record_status);

            // Create shared layout parameters
            final LinearLayout.LayoutParams layoutVerticalSeparatorParameters = new LinearLayout.LayoutParams(
                 (int) mContext.getResources().getDimension(R.dimen.record_list_separator_width), LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);

            final int verticalSeparatorColor = mContext.getResources().getColor(R.color.record_list_separator);

            // Zero width with weight 1 makes all columns split the row width equally.
            final LinearLayout.LayoutParams layoutTextViewParameters = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            final int magicSpacing = (int) mContext.getResources().getDimension(R.dimen.magic_spacing);
            layoutTextViewParameters.setMargins(magicSpacing, magicSpacing, magicSpacing, magicSpacing);

            for (int index = 0; index < elementSize; index++)
            {
                // With 3 columns the container gets text, separator, text, separator, text.
                if (index > 0)
                {
                    // Add separator
                    final View separatorView = new View(mContext);
                    separatorView.setLayoutParams(layoutVerticalSeparatorParameters);
                    separatorView.setBackgroundColor(verticalSeparatorColor);
                    viewHolder.layoutContainer.addView(separatorView);
                    viewHolder.separatorViewList[index] = separatorView;
                }

                // Add TextView
                final TextView textView = new TextView(mContext);
                // Each cell shows one line, left-aligned and vertically centred.
                textView.setMaxLines(1);
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setLayoutParams(layoutTextViewParameters);
                viewHolder.layoutContainer.addView(textView);
                viewHolder.textViewList[index] = textView;
            }

            convertView.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        {
            if (position == 0)
            {
                viewHolder.layoutBackground.setBackgroundColor(mContext.getResources().getColor(R.color.record_list_header_background));

                // Initialize record values
                final String[] labelList = mController.getDisplayElementLabelList();

                // The label list has the same length as the holder's columns, because the check
                // above rebuilds on a mismatch.
                for (int i = 0; i < labelList.length; i++)
                {
                    viewHolder.textViewList[i].setText(labelList[i]);
                }

            }
            else
            {
                final ZCDataRecord record = getDataRecordForPosition(position);

                // Rows alternate background by parity, e.g. positions 2 and 4 use the first color
                // and 1 and 3 the second.
                viewHolder.layoutBackground.setBackgroundColor(mContext.getResources().getColor(
                        (position % 2 == 0) ? R.color.record_list_background : R.color.record_list_background_2));

                // Initialize record values
                final ZCElement[] elementList = mController.getDisplayElementList();

                // The element list is built in parallel with the labels, so its length matches the
                // holder's columns.
                for (int i = 0; i < elementList.length; i++)
                {
                    String value = "";
                    final ZCDataField dataField = ZCDataField.getDataFieldForRecord(record.getPrimaryKey(),
                    elementList[i].getPrimaryKey());

                    // A missing field still sets an empty string, which clears text left over from
                    // a recycled row.
                    if (dataField != null)
                    {
                        dataField.load();
                        boolean hideData = elementList[i].shouldHideTyping();
                        // The element turns the raw stored value into display text, using its
                        // hide-typing flag and dynamic attributes.
                        value = elementList[i].getDisplayData(dataField.getValue(), hideData,
                                elementList[i].getDynamicAttributesMap());
                    }

                    viewHolder.textViewList[i].setText(value);
                }

                   // Upload status 100 picks the done icon and 200 the partial icon; any other
                   // status shows the waiting icon.
                   switch (record.getUploadStatus())
                   {
                      case 100:
                         viewHolder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(
                               R.drawable.record_done));
                         break;

                      case 200:
                         viewHolder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(
                               R.drawable.record_partial));
                         break;

                      default:
                         viewHolder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(
                               R.drawable.record_wait));
                         break;
                   }

                // Later checks overwrite the icon: a downloaded record shows the download icon
                // even if it is a draft, and a draft overrides the upload status.
                if (record.isDraft())
                {
                    viewHolder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.record_draft));
                }

                if (record.isDownloadedFromServer())
                {
                    viewHolder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.record_download));
                }
            }
        }

        return convertView;
    }

    /**
     * Maps a list position to its record; getView calls it only for positions from 1 up, since 0
     * is the header.
     */
    protected abstract ZCDataRecord getDataRecordForPosition(int position);

}
