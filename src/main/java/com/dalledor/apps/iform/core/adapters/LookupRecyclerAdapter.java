/*
 * Shows lookup records from a paged list as selectable rows, each with a preview icon and a nested
 * horizontal RecyclerView of columns. Every bind builds a fresh LookupDataFieldsAdapter over the
 * shared element list, so the columns come from mElements and the values come from that row's
 * record. The previous selection is matched by server id to highlight its row, and clearSelection
 * drops it. Eye clicks and column clicks both go to the same LookupRecordClickListener, and every
 * swap of the paged list is reported to the ListChangeListener.
 */
package com.dalledor.apps.iform.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.dalledor.apps.iform.core.NoScrollHorizontalLayoutManager;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.interfaces.LookupRecordClickListener;

import java.util.List;

public class LookupRecyclerAdapter extends PagedListAdapter<ZCDataRecord, LookupRecyclerAdapter.LookupViewHolder> {

    /**
     * Column elements shared by every row; the nested adapter divides the width by their count,
     * e.g. 1080px minus 24dp at density 3 (72px) leaves 1008px, giving 252px per column for four
     * elements.
     */
    private List<ZCElement> mElements;
    /**
     * Only a JsonObject that has "server_record_id" causes a highlight; any other value is kept
     * but never matches a row.
     */
    private Object mSelection;
    private int mScreenWidth;
    private LookupRecordClickListener mLookupRecordClickListener;
    private ListChangeListener mListChangeListener;

    public LookupRecyclerAdapter(@NonNull DiffUtil.ItemCallback<ZCDataRecord> diffCallback,
                                 List<ZCElement> elements,
                                 Object previousSelection,
                                 int screenWidth,
                                 LookupRecordClickListener recordClickListener,
                                 ListChangeListener listChangeListener) {

        super(diffCallback);

        this.mElements = elements;
        this.mSelection = previousSelection;
        this.mScreenWidth = screenWidth;
        this.mLookupRecordClickListener = recordClickListener;
        this.mListChangeListener = listChangeListener;
    }

    /**
     * Only the given position is rebound, so callers pass the highlighted row's position; other
     * rows change only when they are bound again.
     */
    public void clearSelection(int position) {

        mSelection = null;
        notifyItemChanged(position);
    }

    @Override
    public void onCurrentListChanged(@Nullable PagedList<ZCDataRecord> previousList, @Nullable PagedList<ZCDataRecord> currentList) {
        // The listener is called on every list swap without a null check, so the constructor needs
        // a non-null ListChangeListener.
        super.onCurrentListChanged(previousList, currentList);

        // Just fire the callback.
        mListChangeListener.onListChanged();
    }

    @NonNull
    @Override
    public LookupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the default list item layout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_lookup_record, parent, false);

        LookupViewHolder holder = new LookupViewHolder(view);

        // Add the item divider.
        holder.dataFields.addItemDecoration(new DividerItemDecoration(parent.getContext(), DividerItemDecoration.HORIZONTAL));

        return holder;
    }

    /**
     * getItem returns null for a paging placeholder that is not yet loaded; such a row gets the
     * default background, a visible eye and a nested adapter that binds no text.
     */
    @Override
    public void onBindViewHolder(@NonNull LookupViewHolder holder, int position) {

        // Get the item at the given position.
        ZCDataRecord record = getItem(position);

        // Reset the color to default.
        holder.background.setBackgroundColor(holder.background.getContext().getResources().getColor(android.R.color.background_light));

        // Check if the given record is already selected.
        if (mSelection != null && mSelection instanceof JsonObject && ((JsonObject) mSelection).has("server_record_id")) {

            // The match is by server id rather than by position, so the highlight stays with its
            // record when pages load or shift.
            long serverId = ((JsonObject) mSelection).get("server_record_id").getAsLong();

            if (record != null && record.getServerId() == serverId) {

                // Change the background color for selected record.
                holder.background.setBackgroundColor(holder.background.getContext().getResources().getColor(R.color.background3));
            }
        }

        // Force show the preview icon.
        holder.eye.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the icon's space, so the columns of this row line up
        // with the other rows.
        if (record != null && record.getPrimaryKey() == -1) {

            // Hide the preview icon.
            holder.eye.setVisibility(View.INVISIBLE);
        }

        // Set the data on adapter of data fields.
        RecyclerView recyclerView = holder.dataFields;
        // A new nested adapter is made on each bind because it captures this row's record and
        // position, which column clicks pass back to the listener.
        NoScrollHorizontalLayoutManager layoutManager = new NoScrollHorizontalLayoutManager(recyclerView.getContext());
        LookupDataFieldsAdapter adapter = new LookupDataFieldsAdapter(record, position, mElements, mScreenWidth, mLookupRecordClickListener);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    // Holds the views for the item in recycler view.
    class LookupViewHolder extends RecyclerView.ViewHolder {

        // Preview icon.
        ImageView eye;

        // Recycler view that holds all the column views.
        RecyclerView dataFields;

        RelativeLayout background;

        public LookupViewHolder(View itemView) {
            super(itemView);

            // Get the background layout.
            background = itemView.findViewById(R.id.rl_list_item_background);

            // Get the eye icon.
            eye = itemView.findViewById(R.id.iv_lookup_eye);
            eye.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // NO_POSITION occurs while the holder is being removed or laid out; without
                    // this check getItem would receive -1. A loaded-later placeholder can still
                    // hand the listener a null record.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // Fire the callback.
                    mLookupRecordClickListener.onEyeClick(getItem(position), position);
                }
            });


            // Its divider is added once in onCreateViewHolder, so binds don't stack extra
            // decorations.
            dataFields = itemView.findViewById(R.id.rv_lookup_data_fields);
        }
    }

    /**
     * Notifies the listener when the paged list changes.
     */
    public interface ListChangeListener {

        /**
         * The callback method which is called when paged list change occurs.
         */
        void onListChanged();
    }
}
