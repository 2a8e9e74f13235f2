/*
 * Holds one option of an option list: its key, label, sort order, condition text, icon bytes and a
 * selection flag. Two items are equal when they share a key and a list id. hashCode is built from
 * the same two values, so items can be used in hash-based collections.
 */
package com.dalledor.apps.iform.core.data;

public class ZCOptionListItem {
    private long mOptionListId;
    private String mKeyValue;
    private String mLabel;
    private int mSortOder;
    private String mConditionalValue;
    private byte[] mIconBlob;

    /**
     * Defaults to false. It is not passed through the constructor, not copied by
     * copyOptionListItem and not part of equals.
     */
    protected boolean mIsSelected;

    public ZCOptionListItem(long optionListId, String keyValue,
                            String labelString, int sortOrder,
                            String conditionalValue, byte[] iconBlob)  {
        mOptionListId = optionListId;
        mKeyValue = keyValue;
        mSortOder = sortOrder;
        mIconBlob = iconBlob;
        mLabel = labelString;
        mConditionalValue = conditionalValue;
    }

    /**
     * Copies the argument, not this object. The copy shares the same icon byte array and starts
     * unselected.
     */
    public ZCOptionListItem copyOptionListItem(ZCOptionListItem item) {
        return new ZCOptionListItem(
                item.getOptionListId(),
                item.getKeyValue(),
                item.getLabel(),
                item.getSortOder(),
                item.getConditionalValue(),
                item.getIconBlob());
    }

    @Override
    public boolean equals(Object object) {
        boolean sameOptionListItem = false;

        // Throws NullPointerException if this item's key is null. hashCode uses the same key and
        // list id, so equal items land in the same hash bucket.
        if (object instanceof ZCOptionListItem
            && this.mKeyValue.equals(((ZCOptionListItem) object).getKeyValue())
            && this.mOptionListId == ((ZCOptionListItem) object).getOptionListId()) {
            sameOptionListItem = true;
        }

        return sameOptionListItem;
    }

    @Override
    public int hashCode() {
        int result = mKeyValue == null ? 0 : mKeyValue.hashCode();
        // Folds the 64-bit list id into an int as Long.hashCode does. For example, a null key with
        // list id 5 gives 31*0 + 5 = 5.
        return 31 * result + (int) (mOptionListId ^ (mOptionListId >>> 32));
    }

    public String getConditionalValue() {
        return mConditionalValue;
    }

    public byte[] getIconBlob() {
        return mIconBlob;
    }

    public String getKeyValue() {
        return mKeyValue;
    }

    public String getLabel() {
        return mLabel;
    }

    public long getOptionListId() {
        return mOptionListId;
    }

    public boolean getSelected() {
        return mIsSelected;
    }

    public int getSortOder() {
        return mSortOder;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    @Override
    public String toString() {
        return "Key Value: "+mKeyValue;
    }
}
