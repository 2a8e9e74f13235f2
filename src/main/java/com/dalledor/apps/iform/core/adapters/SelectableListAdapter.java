/*
 * Turns a list of option items, users or plain strings into selectable RecyclerView rows, shown as
 * checkbox rows in multiselect mode or radio-button rows otherwise. The constructor fixes the mode
 * once, and every row then uses the same view type. Row clicks update each item's selected flag
 * and the shared SparseArray of chosen values, and that array is handed to the hosting Context
 * after every click. filter rebuilds the visible list from a snapshot taken at construction.
 * setInitialSelectionList seeds flags and the array from stored ids before the user touches
 * anything.
 */
package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCOptionListItem;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.interfaces.SelectedItemsListener;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;

public class SelectableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * This is the caller's own list, not a copy, so filter's clear-and-refill changes the contents
     * the caller sees.
     */
    private ArrayList<Object> mDataList;
    /**
     * Snapshot of every item taken at construction; filter always rebuilds from this, so an item
     * dropped by one query can come back with the next.
     */
    private ArrayList<Object> mDataListCopy;
    private SelectedItemsListener mListener;
    private boolean mIsMultiselect;
    /**
     * Holds the chosen values. In single choice the key is the row position at selection time.
     * Multiselect clicks key by a running number from getLargestKey() + 1, while the initial
     * selection keys by list position.
     */
    private SparseArray mSelectionList;

    public SelectableListAdapter(Context context, ArrayList<Object> itemlist, String type) {

        mContext = context;
        // The context must implement SelectedItemsListener, otherwise this cast throws
        // ClassCastException while the adapter is being built.
        mListener = (SelectedItemsListener) context;
        mDataList = itemlist;
        mDataListCopy = new ArrayList<>(mDataList);

        // Only the exact string "multiselect" turns on checkbox mode; "picklist", "lookup" or any
        // other value gives single choice. A null type throws NullPointerException in this string
        // switch.
        switch (type) {
            case "multiselect":
                mIsMultiselect = true;
                break;
            default:
                mIsMultiselect = false;
        }
        mSelectionList = new SparseArray();
    }

    /**
     * Returns -1 when the array is empty, so the first multiselect pick gets key 0. For example,
     * keys {0, 1, 3} give 3, and the next pick is stored under 4.
     */
    private int getLargestKey() {
        int largestKey = -1;
        for(int i=0; i<mSelectionList.size(); i++) {
            int currentKey = mSelectionList.keyAt(i);
            if(currentKey > largestKey) {
                largestKey = currentKey;
            }
        }
        return largestKey;
    }

    /**
     * Matching is a case-insensitive substring test on the label, user name or string itself. With
     * a non-empty query, items of any other type are dropped. A null query throws on isEmpty().
     */
    public void filter(String query) {
        mDataList.clear();
        if(query.isEmpty()) {
            mDataList.addAll(mDataListCopy);
        } else {
            // The query is lowercased once here, so "Ap" matches the label "Grape" after that
            // label is lowercased too.
            query = query.toLowerCase();
            for(Object item: mDataListCopy) {
                if(item instanceof ZCOptionListItem) {
                    ZCOptionListItem optionListItem = (ZCOptionListItem) item;
                    if(optionListItem.getLabel().toLowerCase().contains(query)) {
                        mDataList.add(item);
                    }
                } else if(item instanceof ZCUser) {
                    ZCUser user = (ZCUser) item;
                    if(user.getUserName().toLowerCase().contains(query)) {
                        mDataList.add(item);
                    }
                } else {
                    if(item instanceof String) {
                        String itemString = (String) item;
                        if(itemString.toLowerCase().contains(query)) {
                            mDataList.add(item);
                        }
                    }
                }

            }
        }
        // A full refresh is used because filtering can shift every position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on the adapter mode, not on the row: 2 for multiselect and 1 otherwise.
        // onCreateViewHolder picks the layout from this value.
        return mIsMultiselect ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 2) {
            // In multiselect mode every element must be a ZCOptionListItem, otherwise this cast
            // throws.
            ZCOptionListItem currentItem = (ZCOptionListItem) mDataList.get(position);
            boolean selected = currentItem.getSelected();
            ((MultiselectViewHolder)holder).label.setText(currentItem.getLabel());
            byte[] iconBlob = currentItem.getIconBlob();
            // Every branch sets the icon's visibility because holders are recycled, and a row
            // without an icon must not keep the one bound earlier. A null blob and a failed decode
            // both leave the icon INVISIBLE, which keeps its space.
            if (iconBlob != null) {
                BitmapDrawable icon = Util.createDrawableFromBytes(mContext, iconBlob, "multiselect");
                if (icon != null) {
                    ((MultiselectViewHolder)holder).icon.setImageDrawable(icon);
                    ((MultiselectViewHolder)holder).icon.setVisibility(View.VISIBLE);
                } else {
                    ((MultiselectViewHolder)holder).icon.setVisibility(View.INVISIBLE);
                }
            } else {
                ((MultiselectViewHolder)holder).icon.setVisibility(View.INVISIBLE);
            }
            ((MultiselectViewHolder)holder).checkBox.setChecked(selected);
        } else {
            if (mDataList.get(position) instanceof ZCOptionListItem) {
                ZCOptionListItem currentItem = (ZCOptionListItem) mDataList.get(position);
                boolean selected = currentItem.getSelected();
                ((PickListViewHolder)holder).label.setText(currentItem.getLabel());
                byte[] iconBlob = currentItem.getIconBlob();
                if (iconBlob != null) {
                    BitmapDrawable icon = Util.createDrawableFromBytes(mContext, iconBlob, "picklist");
                    if (icon != null) {
                        ((PickListViewHolder)holder).icon.setVisibility(View.VISIBLE);
                        ((PickListViewHolder)holder).icon.setImageDrawable(icon);
                    } else {
                        ((PickListViewHolder)holder).icon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((PickListViewHolder)holder).icon.setVisibility(View.INVISIBLE);
                }
                ((PickListViewHolder)holder).radioButton.setChecked(selected);
            } else if (mDataList.get(position) instanceof ZCUser) {
                // User rows never show an icon; only the name and the user's own selected flag are
                // bound.
                ZCUser currentItem = (ZCUser) mDataList.get(position);
                boolean selected = currentItem.getSelected();
                ((PickListViewHolder)holder).label.setText(currentItem.getUserName());
                ((PickListViewHolder)holder).icon.setVisibility(View.INVISIBLE);
                ((PickListViewHolder)holder).radioButton.setChecked(selected);
            } else if (mDataList.get(position) instanceof String) {
                // Strings carry no selected flag, so the check state comes from the selection
                // array. The row is checked when the array's first value equals this string.
                String selected = null;
                if (mSelectionList.size() > 0) {
                    selected = (String) mSelectionList.valueAt(0);
                }

                if (selected != null && selected.equals(mDataList.get(position))) {
                    ((PickListViewHolder)holder).radioButton.setChecked(true);
                } else {
                    ((PickListViewHolder)holder).radioButton.setChecked(false);
                }
                ((PickListViewHolder)holder).icon.setVisibility(View.GONE);
                ((PickListViewHolder)holder).label.setText((String) mDataList.get(position));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        // viewType 2 comes from getItemViewType in multiselect mode; every other value gets the
        // picklist layout.
        if (viewType == 2) { //multiselect
            view = inflater.inflate(R.layout.list_item_selectable_multiselect, parent, false);
            return new MultiselectViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.list_item_selectable_list_picklist, parent, false);
            return new PickListViewHolder(view);
        }
    }

    public class MultiselectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        TextView label;
        CheckBox checkBox;

        public MultiselectViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_multiselect_icon);
            label = itemView.findViewById(R.id.tv_multiselect_label);
            checkBox = itemView.findViewById(R.id.cb_multiselect);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Any entries already holding this item are removed first. If the click then selects
            // it, it is re-added under a fresh key, so keys follow click order. For example,
            // select A (key 0) and B (key 1), deselect A, then reselect A, and A is stored under
            // key 2.
            ZCOptionListItem item = (ZCOptionListItem) mDataList.get((int) getAdapterPosition());

            for(int i=0; i<mSelectionList.size(); i++) {
                int key = mSelectionList.keyAt(i);
                ZCOptionListItem selectedItem = (ZCOptionListItem) mSelectionList.valueAt(i);
                if(item.equals(selectedItem)) {
                    mSelectionList.remove(key);
                    notifyItemChanged(key);
                }
            }

            // The direction of the toggle comes from the item's own flag, not from whether it was
            // found in the array.
            if (item.getSelected()){
                item.setSelected(false);
                checkBox.setChecked(false);
            } else {
                item.setSelected(true);
                checkBox.setChecked(true);
                mSelectionList.put(getLargestKey() + 1, item); //put item on largest key of mSelectionlist + 1
            }
            // The listener receives the adapter's live array, the same object later clicks keep
            // changing.
            mListener.itemsSelected(mSelectionList);
        }
    }

    public class PickListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        TextView label;
        RadioButton radioButton;

        public PickListViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_picklist_icon);
            label = itemView.findViewById(R.id.tv_picklist_label);
            radioButton = itemView.findViewById(R.id.rb_picklist);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mDataList.get(getAdapterPosition()) instanceof ZCOptionListItem) {
                ZCOptionListItem newSelectedItem;
                ZCOptionListItem oldSelectedItem = null;

                newSelectedItem = (ZCOptionListItem) mDataList.get(getAdapterPosition());

                // Single choice: mSelectionList holds at most one entry, and the current row of its
                // value is refreshed when another row takes over.
                if(mSelectionList.size() > 0) {
                    oldSelectedItem = (ZCOptionListItem) mSelectionList.valueAt(0);
                }



                // When a different item was held, its flag is cleared and its row is redrawn, but
                // only if indexOf still finds it in the current, possibly filtered, list. If
                // nothing was held, or the same item was clicked, the array is simply emptied.
                if(oldSelectedItem != null && !newSelectedItem.equals(oldSelectedItem)) {
                    oldSelectedItem.setSelected(false);
                    int oldPosition = mDataList.indexOf(oldSelectedItem);
                    if (oldPosition >= 0) {
                        notifyItemChanged(oldPosition);
                    }
                } else {
                    mSelectionList.clear();
                }

                // Clicking the row that is already selected deselects it and leaves the array
                // empty. Otherwise the array ends up holding only this item.
                if (newSelectedItem.getSelected()){
                    newSelectedItem.setSelected(false);
                    radioButton.setChecked(false);
                } else {
                    mSelectionList.clear();
                    newSelectedItem.setSelected(true);
                    radioButton.setChecked(true);
                    // The key is this row's current adapter position, so it can differ from the
                    // item's place in the unfiltered snapshot.
                    mSelectionList.put(getAdapterPosition(), mDataList.get(getAdapterPosition()));
                }
            } else if (mDataList.get(getAdapterPosition()) instanceof ZCUser) {
                ZCUser newSelectedItem;
                ZCUser oldSelectedItem = null;

                // Users follow the same single-choice steps as option items, keyed by adapter
                // position and tracked through the user's selected flag.
                newSelectedItem = (ZCUser) mDataList.get(getAdapterPosition());

                if(mSelectionList.size() > 0) {
                    oldSelectedItem = (ZCUser) mSelectionList.valueAt(0);
                }



                if(oldSelectedItem != null && !newSelectedItem.equals(oldSelectedItem)) {
                    oldSelectedItem.setSelected(false);
                    int oldPosition = mDataList.indexOf(oldSelectedItem);
                    if (oldPosition >= 0) {
                        notifyItemChanged(oldPosition);
                    }
                } else {
                    mSelectionList.clear();
                }

                if (newSelectedItem.getSelected()){
                    newSelectedItem.setSelected(false);
                    radioButton.setChecked(false);
                } else {
                    mSelectionList.clear();
                    newSelectedItem.setSelected(true);
                    radioButton.setChecked(true);
                    mSelectionList.put(getAdapterPosition(), mDataList.get(getAdapterPosition()));
                }
            } else if (mDataList.get(getAdapterPosition()) instanceof String) {
                // Nothing held: this string is selected. The same string held: the array is
                // cleared, which deselects it. A different string held: the old row is redrawn
                // unchecked and this one takes its place. Here the checkboxes are not set
                // directly; notifyItemChanged makes onBindViewHolder read the array again.
                String newSelectedItem;
                String oldSelectedItem = null;
                newSelectedItem = (String) mDataList.get(getAdapterPosition());

                if(mSelectionList.size() > 0) {
                    oldSelectedItem = (String) mSelectionList.valueAt(0);
                }

                if(oldSelectedItem == null) {
                    mSelectionList.put(getAdapterPosition(), newSelectedItem);
                    notifyItemChanged(getAdapterPosition());
                } else if (newSelectedItem.equals(oldSelectedItem)){
                    mSelectionList.clear();
                    notifyItemChanged(getAdapterPosition());
                } else {
                    // The old position must be looked up before clear(), because the array is the
                    // only place a string selection is recorded.
                    int oldSelectedItemPosition = mDataList.indexOf(oldSelectedItem);
                    mSelectionList.clear();
                    if (oldSelectedItemPosition >= 0) {
                        notifyItemChanged(oldSelectedItemPosition);
                    }
                    mSelectionList.put(getAdapterPosition(), newSelectedItem);
                    notifyItemChanged(getAdapterPosition());
                }

            }
            // Reached after every click, including rows whose type matched none of the branches,
            // so the listener always gets the current array.
            mListener.itemsSelected(mSelectionList);

        }
    }

    /**
     * Unknown type strings leave option at -1 and match no case, so nothing is selected. Only the
     * multiselect case reads more than the first id; the others throw IndexOutOfBoundsException on
     * an empty list.
     */
    public void setInitialSelectionList(ArrayList<String> optionIds, String type, long optionListId) {
        int option = -1;
        switch (type) {
            case "multiselect":
                option = 2;
                break;
            case "lookup":
                option = 3;
                break;
            case "picklist":
                option = 1;
                break;
            case "assign_to":
                option = 0;
                break;
        }
        ZCOptionListItem initialItem;
        ZCUser user;
        switch(option) {
            case 0: // assign_to
                // The id is parsed as a long, so a non-numeric id throws NumberFormatException.
                user = new ZCUser(Long.valueOf(optionIds.get(0)));
                user.load();
                user.setSelected(true);
                // The new user replaces the matching entry in both lists. That makes the object
                // carrying the selected flag the same one that rows bind and clicks toggle. If no
                // entry matches, nothing is selected.
                if (mDataList.contains(user)) {
                    mDataList.set(mDataList.indexOf(user), user);
                    mDataListCopy.set(mDataListCopy.indexOf(user), user);
                    mSelectionList.put(mDataList.indexOf(user), user);
                }
                break;
            case 1: // picklist
                initialItem = ZCOptionList.getOptionListItem(optionListId, optionIds.get(0));
                if(initialItem != null) {
                    initialItem.setSelected(true);
                    // The key is the item's list position at the time of selection.
                    if (mDataList.contains(initialItem)) {
                        mDataList.set(mDataList.indexOf(initialItem), initialItem);
                        mDataListCopy.set(mDataListCopy.indexOf(initialItem), initialItem);
                        mSelectionList.put(mDataList.indexOf(initialItem), initialItem);
                    }
                }

                break;
            case 2: // multiselect
                // Each id is looked up on its own; ids that lookup returns null for, or that are
                // not in the current list, are skipped without error.
                for(String id: optionIds) {
                    initialItem = ZCOptionList.getOptionListItem(optionListId, id);
                    if(initialItem != null) {
                        initialItem.setSelected(true);
                        // Each selected item is keyed by its list position.
                        if (mDataList.contains(initialItem)) {
                            mDataList.set(mDataList.indexOf(initialItem), initialItem);
                            mDataListCopy.set(mDataListCopy.indexOf(initialItem), initialItem);
                            mSelectionList.put(mDataList.indexOf(initialItem), initialItem);
                        }
                    }
                }
                break;
            case 3: //lookup (string element with label)
                // Lookup items are plain strings, so the raw id is compared with them directly. No
                // flag is set; the selection lives only in the array, which onBindViewHolder reads
                // for string rows.
                if(mDataList.contains(optionIds.get(0))) {
                    mSelectionList.put(mDataList.indexOf(optionIds.get(0)), optionIds.get(0));
                }

                break;
        }
    }
}
