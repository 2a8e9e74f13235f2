package com.dalledor.apps.iform.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.NoScrollHorizontalLayoutManager;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.interfaces.PagesListClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Position 0 of mData holds the List of ZCElement column headers; every later position holds a
 * ZCDataRecord.
 */
public class PagesRecyclerAdapter extends RecyclerView.Adapter<PagesRecyclerAdapter.PagesViewHolder> {

    private List<Object> mData;
    private PagesListClickListener mClickListener;
    private int mScreenWidth;

    // To avoid the over-firing of onChecked listener when set through code.
    private boolean mIsBinding;

    // Holds the checked records by position.
    private Map<Integer, ZCDataRecord> mCheckedPositions = new HashMap<>();

    public PagesRecyclerAdapter(List<Object> data, PagesListClickListener listener, int screenWidth) {
        mData = data;
        mClickListener = listener;
        mScreenWidth = screenWidth;
    }

    // Return the list of data records with checked marked.
    public List<ZCDataRecord> getCheckedDataRecords() {

        List<ZCDataRecord> records = new ArrayList<>();
        // Assign index in dataRecord.
        for (Map.Entry<Integer,ZCDataRecord> entry:mCheckedPositions.entrySet()) {

            // Position 0 is the column header's placeholder, not a record.
            if (entry.getKey() == 0) continue;

            // Subtract one to remove the column container offset.
            entry.getValue().setmInternalIndex(entry.getKey() - 1);
            records.add(entry.getValue());
        }

        // HashMap order, so the records are not returned in position order.
        return records;
    }

    public ZCDataRecord getDataRecordAtPosition(int position) {

        // Position 0 is the header row and has no record.
        if (position > 0) {

            ZCDataRecord dataRecord = (ZCDataRecord) mData.get(position);
            // Internal index counts records only, so position 1 maps to index 0.
            dataRecord.setmInternalIndex(position - 1);

            return dataRecord;
        }

        return null;
    }

    class PagesViewHolder extends RecyclerView.ViewHolder {

        // Selection Check Box
        CheckBox checkBox;

        // Holds all the column views.
        RecyclerView dataFields;

        // Record status icon.
        ImageView recordStatus;

        public PagesViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.cb_record_item);
            recordStatus = itemView.findViewById(R.id.record_list_item_record_status);
            dataFields = itemView.findViewById(R.id.rv_data_fields);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (!mIsBinding) {

                        // Events are fired only when user actually clicks on CheckBox.
                        if (isChecked) {

                            // User clicked to select the record.

                            if (getAdapterPosition() == 0) {

                                // Clicked on the column container.

                                // Check all records.
                                for (int i = 0; i < getItemCount(); i++) {

                                    if (i == 0) {

                                        // If it is the first item i.e. column header.
                                        mCheckedPositions.put(i, new ZCDataRecord(-1));
                                    } else {

                                        // Add all remaining items into map.
                                        mCheckedPositions.put(i, (ZCDataRecord) mData.get(i));
                                    }
                                    // notifyItemChanged rebinds each row, whose setChecked runs
                                    // under mIsBinding and so does not re-enter this listener.
                                    notifyItemChanged(i);
                                }
                            } else {

                                // Clicked on specific record.
                                mCheckedPositions.put(getAdapterPosition(), (ZCDataRecord) mData.get(getAdapterPosition()));
                            }
                        } else {

                            // User clicked to un-select the record.

                            if (getAdapterPosition() == 0) {

                                // Clicked on the column container.

                                // Un-check all records.
                                for (int i = 0; i < getItemCount(); i++) {
                                    // Removing every position also clears the header, making the
                                    // removal after this loop redundant but harmless.
                                    mCheckedPositions.remove(i);
                                    notifyItemChanged(i);
                                }
                            }

                            mCheckedPositions.remove(getAdapterPosition());

                        }
                    }


                }
            });
        }
    }

    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public void setData(List<Object> data) {
        this.mData = data;

        // Clear the checked map.
        mCheckedPositions.clear();

        notifyDataSetChanged();
    }

    public void onBindViewHolder(PagesViewHolder holder, int position) {

        // Get the column headers.
        List<ZCElement> elements = ((List<ZCElement>) mData.get(0));

        // The column header row doesn't show the status icon and has no data record.
        ZCDataRecord record = null;
        // The header row binds with a null record; the cell adapter is expected to show labels for
        // it.
        if (position == 0) {

            // hide record status.
            holder.recordStatus.setVisibility(View.INVISIBLE);

        } else {

            // Get the data record.
            record = ((ZCDataRecord) mData.get(position));
            // Loads the record before reading its status and flags below.
            record.load();

            // show record status.
            holder.recordStatus.setVisibility(View.VISIBLE);

            // Set the record status icon;
            switch (record.getUploadStatus()) {
                // 100 and 200 pick done and partial icons; every other status shows waiting.
                case 100: {
                    holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(holder.recordStatus.getResources(), R.drawable.record_done, null));
                    break;
                }
                case 200: {
                    holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(holder.recordStatus.getResources(), R.drawable.record_partial, null));
                    break;
                }
                default: {
                    holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(holder.recordStatus.getResources(), R.drawable.record_wait, null));
                    break;
                }
            }



            // Draft and downloaded checks run after the status switch and override it, downloaded
            // taking priority.
            if(record.isDraft()) {
                holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(holder.recordStatus.getResources(), R.drawable.record_draft, null));
            }

            if(record.isDownloadedFromServer()) {
                holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(holder.recordStatus.getResources(), R.drawable.record_download, null));
            }
        }

        //Set the data on adapter of data fields.
        RecyclerView recyclerView = holder.dataFields;
        // Guards setChecked so the change listener ignores state set from the map rather than by
        // the user.
        mIsBinding = true;

        // CheckBox has state true if map contains record.
        holder.checkBox.setChecked(mCheckedPositions.containsKey(position));
        mIsBinding = false;

        NoScrollHorizontalLayoutManager layoutManager = new NoScrollHorizontalLayoutManager(recyclerView.getContext());

        // A fresh adapter per bind carries this row's record and position; the layout manager
        // cannot be reused across RecyclerViews.
        DataFieldsAdapter adapter = new DataFieldsAdapter(record, elements, mClickListener, position, mScreenWidth);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public PagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate the default list item layout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_record, parent, false);

        PagesViewHolder holder = new PagesViewHolder(view);

        // Add the item divider.
        holder.dataFields.addItemDecoration(new DividerItemDecoration(parent.getContext(), DividerItemDecoration.HORIZONTAL));

        return holder;
    }

}
