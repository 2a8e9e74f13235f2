/*
 * Shows one record as a horizontal row of cells, one cell per form element, or a header row of
 * element labels when no record is given. The constructor loads the record once. Each bind looks
 * up the field for the element's primary key, loads it and lets the element format the value. Each
 * cell's click and long click report the record together with the row's position in the outer
 * list, which is given at construction.
 */
package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.interfaces.PagesListClickListener;
import com.dalledor.apps.iform.core.util.Util;

import java.util.List;

public class DataFieldsAdapter extends RecyclerView.Adapter<DataFieldsAdapter.DataFieldViewHolder>
{
    private List<ZCElement> mElements;
    private ZCDataRecord mDataRecord;
    private PagesListClickListener mClickListener;
    private int mRecordAdapterPosition;
    private int mWidth;

    public DataFieldsAdapter(ZCDataRecord zcDataRecord, List<ZCElement> elements, PagesListClickListener clickListener, int recordAdapterPosition, int width) {
        mElements = elements;
        if (zcDataRecord != null) {
            // Loaded up front so bindData can read its fields; a null record switches the adapter
            // to label mode.
            zcDataRecord.load();
        }
        mDataRecord = zcDataRecord;
        mRecordAdapterPosition = recordAdapterPosition;
        this.mClickListener = clickListener;
        this.mWidth = width;
    }

    @Override
    public int getItemCount() { return this.mElements.size(); }

    @Override
    public void onBindViewHolder(DataFieldViewHolder holder, int position) {
        // Label mode sets only the text and attaches no click listeners.
        if (this.mDataRecord == null) {
            holder.dataField.setText(mElements.get(position).getLabel());
        } else {
            position = position % mElements.size();
            holder.bindData(mElements.get(position), mDataRecord, this.mClickListener);
        }
    }

    @Override
    public DataFieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.list_item_data_field, parent, false);

        // Each cell gets an equal share of the given width minus 62dp, and integer division drops
        // the remainder. For example, a width of 1080 px with 62dp at density 3 (186 px) leaves
        // 894 px, so 6 elements get 149 px each.
        int pixels = Math.round(Util.convertDpToPixel(62f, parent.getContext()));
        int width = this.mWidth - pixels;
        view.getLayoutParams().width = width / this.mElements.size();

        DataFieldViewHolder viewHolder = new DataFieldViewHolder(view);
        return viewHolder;
    }

    class DataFieldViewHolder extends RecyclerView.ViewHolder {
        TextView dataField;
        View view;

        public DataFieldViewHolder(View itemView)
        {
            super(itemView);
            this.view = itemView;
            dataField = (TextView) itemView.findViewById(R.id.tv_data_field);
        }

        public void bindData(ZCElement element, final ZCDataRecord record, final PagesListClickListener listener) {
            boolean shouldHideTyping = element.shouldHideTyping();

            // The field is read from the adapter's own record by the element's primary key.
            ZCDataField field = DataFieldsAdapter.this.mDataRecord.getDataField(element.getPrimaryKey());
            // When a field is missing, the text is cleared, so a recycled cell does not keep an
            // earlier value.
            if(field != null) {
                field.load();
                // The element formats the raw value using its hide-typing flag and dynamic
                // attributes.
                String displayData = element.getDisplayData(field.getValue(), shouldHideTyping, element.getDynamicAttributesMap());
                dataField.setText(displayData);
            } else {
                dataField.setText("");
            }

            // The listeners are set again on each bind, replacing those from any earlier record
            // bound to this recycled view.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRecordClicked(record, mRecordAdapterPosition);
                }
            });

            this.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no click is reported after it.
                    listener.onRecordLongClicked(record, mRecordAdapterPosition);
                    return true;
                }
            });
        }
    }

}
