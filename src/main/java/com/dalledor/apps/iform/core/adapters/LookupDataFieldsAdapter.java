package com.dalledor.apps.iform.core.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.interfaces.LookupRecordClickListener;
import com.dalledor.apps.iform.core.util.Util;

import java.util.List;

/**
 * Shows one record as a horizontal row, one cell per element in mElements; the parent adapter
 * builds a new instance for each bound row.
 */
public class LookupDataFieldsAdapter extends RecyclerView.Adapter<LookupDataFieldsAdapter.LookupDataFieldViewHolder> {

    private List<ZCElement> mElements;
    private ZCDataRecord mDataRecord;
    private LookupRecordClickListener mLookupRecordClickListener;
    /**
     * Row position in the parent list, passed back unchanged on every cell click so the parent
     * knows which record was tapped.
     */
    private int mAdapterPosition;
    private int mScreenWidth;

    public LookupDataFieldsAdapter(ZCDataRecord record,
                                   int adapterPosition,
                                   List<ZCElement> elements,
                                   int screenWidth,
                                   LookupRecordClickListener listener) {

        mDataRecord = record;
        mAdapterPosition = adapterPosition;
        mElements = elements;
        mScreenWidth = screenWidth;
        mLookupRecordClickListener = listener;
    }


    @NonNull
    @Override
    public LookupDataFieldViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the default list item layout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_data_field, parent, false);

        // Calculate width per column.
        int screenWidthWithoutPadding = mScreenWidth - Math.round(Util.convertDpToPixel(24, parent.getContext()));
        // Divides the width minus 24dp evenly, e.g. 1080px minus 72px at density 3 over 4 elements
        // gives 252px per cell; an empty element list divides by zero.
        int widthPerDataField = screenWidthWithoutPadding / (mElements.size());

        // Assign the calculated width.
        view.getLayoutParams().width = widthPerDataField;

        return new LookupDataFieldViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LookupDataFieldViewHolder holder, int position) {

        // Get the element.
        ZCElement element = mElements.get(position % mElements.size());

        // Get the data from data record.
        if (mDataRecord != null) {
            // A null record leaves the recycled cell showing whatever text it last held.
            holder.bindData(element, mDataRecord);
        }
    }

    @Override
    public int getItemCount() {

        // One cell per element, so the modulo above never wraps in practice and stays within
        // bounds.
        return mElements.size();
    }

    // Holds the views for the item in recycler view.
    class LookupDataFieldViewHolder extends RecyclerView.ViewHolder {

        // Text view that shows the field data.
        TextView dataField;

        public LookupDataFieldViewHolder(View itemView) {
            super(itemView);

            // Get the text view.
            dataField = itemView.findViewById(R.id.tv_data_field);
        }

        // Attaches data to UI.
        public void bindData(ZCElement element, ZCDataRecord dataRecord) {

            // Check if the record has a primary key.
            if (dataRecord.getPrimaryKey() > 0) {

                // Listen for click on data field.
                dataField.setOnClickListener(new View.OnClickListener() {
                    // Only records with a positive primary key get a listener; a recycled cell
                    // keeps any earlier listener when it is rebound as a label cell.
                    @Override
                    public void onClick(View view) {

                        // Fire the callback.
                        mLookupRecordClickListener.onRecordClick(dataRecord, mAdapterPosition);
                    }
                });

                // Get data field.
                ZCDataField dataField2 = dataRecord.getDataField(element.getPrimaryKey());
                // Stays empty when the record has no field for this element, so the cell clears
                // instead of keeping old text.
                String data = "";
                if (dataField2 != null) {

                    // Load the data in data field.
                    dataField2.load();

                    // Get the data.
                    data = element.getDisplayData(dataField2.getValue(), element.shouldHideTyping(), element.getDynamicAttributesMap());
                }

                // Set the data on UI.
                dataField.setText(data);
            } else {

                // Records without a primary key show the element label instead.
                dataField.setTypeface(null, Typeface.BOLD);
                // The bold typeface is never reset, so a recycled view reused for a data cell
                // would stay bold.
                dataField.setText(element.getLabel());
            }


        }
    }
}
