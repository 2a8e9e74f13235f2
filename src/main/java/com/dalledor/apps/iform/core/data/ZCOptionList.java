/*
 * Reads one option list and its options from the local SQLite database. Labels are localized by
 * the code from Util.langWithRegionFiltered and fall back to the option's own LABEL. load() keeps
 * only options whose CONDITION_VALUE formula ZCFormula evaluates true, starting at a jump index,
 * while loadAll() reads every option. mLoaded records which kind of load last finished, so a
 * repeat call of the same kind skips the queries until invalidate(). A static map shared by every
 * instance holds jump indexes: selecting an option in a source list stores them for target lists
 * through findAndSetJumpIndexIfNecessaryForSourceOptionList, and a later load() of a target uses
 * them as a minimum sort order. The per-key and per-sort-order lookups and size() query the
 * database on each call and never use the loaded arrays.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCOptionList {
    /**
     * Set to true on every load call, whether or not a ZCOptionList row exists. It is null until
     * the first load.
     */
    public Boolean isExist;
    /**
     * The key, label and sort order arrays run in parallel, so the same index is the same option.
     * They are rebuilt by each load that does not return early and are null before the first load.
     */
    private String[] mKeyValueArray;
    private String[] mLabelArray;
    private Integer[] mSortOrderArray;
    /**
     * Read from the STRUCTURE_STATUS column. It stays 0 until a load finds the list's row.
     */
    public int mStructureStatus;
    private int mVersion;
    private final long mOptionListId;
    /**
     * Null before the first load. Neither cache check matches null, so the first load() or
     * loadAll() always queries.
     */
    private LoadType mLoaded;
    /**
     * When this equals "OPTIONLISTTYPE_SEGMENTED_LIST", the conditional load stops early.
     */
    private String mReferenceId;
    /**
     * Filled only by the conditional load, so after loadAll() it still holds whatever an earlier
     * load() left.
     */
    private ArrayList<ZCOptionListItem> mOptionListItemsArray;
    /**
     * Static and created lazily. It maps a target option list id to the minimum sort order its
     * next conditional load starts from. It outlives every instance and invalidate().
     */
    private static HashMap<Long, Integer> _jumpIndexDictionary;
    private ZCFormula zcFormula;

    public ZCOptionList(long optionListId) {
        mOptionListId = optionListId;
        zcFormula = ZCFormula.getInstance();
    }

    /**
     * For each option in the source list with the given sort order, stores that option's jump
     * target list and index. For example, an option with sort order 3 that points to list 42 at
     * index 5 stores 42→5, so a later load() of list 42 reads only options with SORT_ORDER >= 5.
     * With indexReset each target gets 0, the same value returned for a list with no entry. If no
     * option matches, nothing changes.
     */
    public static void findAndSetJumpIndexIfNecessaryForSourceOptionList(long optionListId, int selectOptionSortOrder, boolean indexReset) {
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor optionCursor = db.query("ZCOptions", new String[]{
                "JUMP_OPTION_LIST_ID",
                "JUMP_OPTION_LIST_INDEX",
        }, "OPTION_LIST_ID=? and SORT_ORDER=?", new String[] {
                Long.toString(optionListId),
                Integer.toString(selectOptionSortOrder)
        }, null, null, null);

        try{
            if (optionCursor.moveToFirst()) {
                do {
                    long jumpListId = optionCursor.getLong(0);
                    int jumpListIndex = optionCursor.getInt(1);

                    if (indexReset) {
                        jumpListIndex = 0;
                    }
                    setJumpIndexForTargetOptionList(jumpListId, jumpListIndex);
                } while (optionCursor.moveToNext());
            }
        } finally {
            if (optionCursor != null) optionCursor.close();
        }
    }

    /**
     * Returns 0 both when the map has never been created and when the list has no entry.
     */
    private static int getJumpIndexForTargetOptionList(long optionListId) {
        if (_jumpIndexDictionary == null) {
            return 0;
        }

        if (_jumpIndexDictionary.containsKey(optionListId)) {
            int jumpIndexToOptionList = _jumpIndexDictionary.get(optionListId);
            return jumpIndexToOptionList;
        } else {
            return 0;
        }
    }

    /**
     * Returns the first option in the list whose KEY_VALUE equals valueToFind, with its localized
     * label, icon and condition. Returns null when no option matches. Unlike items built by the
     * conditional load, this item keeps its CONDITION_VALUE.
     */
    public static ZCOptionListItem getOptionListItem(long optionListId, String valueToFind) {
        String langWithRegion = Util.langWithRegionFiltered();
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor optionCursor = db.rawQuery("Select ZCOptions.SORT_ORDER, ZCOptions.ICON, " +
                                "ZCOptions.CONDITION_VALUE, " +
                                "ifnull(ZCOptionsLabel.LABEL, ZCOptions.LABEL) AS LOCALIZED_LABEL " +
                                "from ZCOptions left join ZCOptionsLabel on " +
                                "ZCOptions.OPTION_ID = ZCOptionsLabel.OPTION_ID " +
                                "AND ZCOptionsLabel.LANG_CODE=? " +
                                "where ZCOptions.OPTION_LIST_ID=? " +
                                "AND KEY_VALUE=?",
                        new String[] {langWithRegion, String.valueOf(optionListId), valueToFind});

        ZCOptionListItem item = null;

        try {
            if (optionCursor.moveToFirst()) {
                int sortOrder = optionCursor.getInt(optionCursor.getColumnIndex("SORT_ORDER"));
                byte[] iconBlob = optionCursor.getBlob(optionCursor.getColumnIndex("ICON"));
                String label = optionCursor.getString(optionCursor.getColumnIndex("LOCALIZED_LABEL"));
                String conditionalValue = optionCursor.getString(optionCursor.getColumnIndex("CONDITION_VALUE"));
                item = new ZCOptionListItem(optionListId,
                        valueToFind,
                        label,
                        sortOrder,
                        conditionalValue,
                        iconBlob);
            }
        } finally {
            if (optionCursor != null) optionCursor.close();
        }

        return item;
    }

    public static void processSegmentedOptionList(Long optListId) {
    }

    private void loadConditionalOptionArray() {
        ArrayList<String> labelArray = new ArrayList<String>();
        ArrayList<String> keyValueArray = new ArrayList<String>();
        ArrayList<Integer> sortOrderArray = new ArrayList<Integer>();
        mOptionListItemsArray = new ArrayList<ZCOptionListItem>();
        // Example of a segmented list whose conditions evaluate false, true, true, false, true.
        // The first row is read past because nothing has matched yet, the next two rows are kept,
        // and the loop stops at the fourth row, so the fifth is never read. A non-segmented list
        // reads every row.
        boolean segmentedOptionList = (mReferenceId != null) && mReferenceId.equals("OPTIONLISTTYPE_SEGMENTED_LIST");

        // The jump index is the lower bound for SORT_ORDER in the query below, so options before
        // it are never read.
        int jumpIndex = getJumpIndexForTargetOptionList(mOptionListId);
        ZLog.d("ZCOptionList", String.format(Locale.US, "Jumping to index %d", jumpIndex));
        final String langWithRegion = Util.langWithRegionFiltered();
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor optionCursor = db.rawQuery("SELECT o.KEY_VALUE, ifnull(ol.LABEL, ifnull(ol2.LABEL, o.LABEL))," +
                        " o.CONDITION_VALUE, o.SORT_ORDER, o.ICON "+
                        "FROM ZCOptions  AS o " +
                        "left join ZCOptionsLabel AS ol " +
                        "ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID " +
                        "AND o.OPTION_ID = ol.OPTION_ID " +
                        "AND ol.LANG_CODE=? " +
                        "left join ZCOptionsLabel AS ol2 " +
                        "ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID " +
                        "AND o.OPTION_ID = ol2.OPTION_ID " +
                        "AND ol2.LANG_CODE=? " +
                        "WHERE o.OPTION_LIST_ID=? " +
                        "AND o.SORT_ORDER>=? " +
                        "ORDER BY o.SORT_ORDER",
                new String[]{
                        langWithRegion,
                        langWithRegion,
                        Long.toString(mOptionListId), Integer.toString(jumpIndex)
                });

        try {
            if (optionCursor.moveToFirst()){
                // Carries over between rows; only rows with a condition change it
                boolean conditionSatisfied = true;
                do {
                    String condition;
                    // Column 2 is CONDITION_VALUE. An empty or null condition leaves
                    // conditionSatisfied at its previous value.
                    condition = optionCursor.getString(2);

                    if (condition != null && condition.length() > 0) {
                        // If the formula throws, the row is treated as unmatched.
                        try {
                            conditionSatisfied = zcFormula.evalBoolean(condition);
                        }
                        catch (ZCFormulaException e) {
                            e.printStackTrace();
                            conditionSatisfied = false;
                        }
                    }
                    if(conditionSatisfied){
                        keyValueArray.add(optionCursor.getString(0));
                        labelArray.add(optionCursor.getString(1));
                        sortOrderArray.add(optionCursor.getInt(3));
                        byte[] iconBlob = optionCursor.getBlob(4);
                        // Items built here carry a null conditional value, so only
                        // getOptionListItem returns one with its condition.
                        ZCOptionListItem optionListItem = new ZCOptionListItem(mOptionListId,
                                                            optionCursor.getString(0),
                                                            optionCursor.getString(1),
                                                            optionCursor.getInt(3), null,
                                                            iconBlob);
                        mOptionListItemsArray.add(optionListItem);
                    }
                    // A segmented list stops at the first unmatched option once something matched
                } while ((!segmentedOptionList || conditionSatisfied || labelArray.size() <= 0) && optionCursor.moveToNext());
            }
        } finally {
            if (optionCursor != null) optionCursor.close();
        }

        // Unlike in loadOptionArray, these run outside the finally block. An exception while
        // reading rows therefore leaves the previous arrays in place.
        mKeyValueArray = keyValueArray.toArray(new String[keyValueArray.size()]);
        mLabelArray = labelArray.toArray(new String[labelArray.size()]);
        mSortOrderArray = sortOrderArray.toArray(new Integer[sortOrderArray.size()]);
    }

    /**
     * Reads every option of the list in sort order, with no condition check, no jump index and no
     * icons. It leaves mOptionListItemsArray untouched.
     */
    private void loadOptionArray() {
        ArrayList<String> labelArray = new ArrayList<String>();
        ArrayList<String> keyValueArray = new ArrayList<String>();
        ArrayList<Integer> sortOrderArray = new ArrayList<Integer>();

        final String langWithRegion = Util.langWithRegionFiltered();
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor optionCursor = db.rawQuery("SELECT o.KEY_VALUE, ifnull(ol.LABEL, ifnull(ol2.LABEL, o.LABEL)),"+
                        " o.CONDITION_VALUE, o.SORT_ORDER "+
                        "FROM ZCOptions AS o " +
                        "left join ZCOptionsLabel AS ol " +
                        "ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID " +
                        "AND o.OPTION_ID = ol.OPTION_ID " +
                        "AND ol.LANG_CODE=? " +
                        "left join ZCOptionsLabel AS ol2 " +
                        "ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID " +
                        "AND o.OPTION_ID = ol2.OPTION_ID " +
                        "AND ol2.LANG_CODE=? " +
                        "WHERE o.OPTION_LIST_ID=? " +
                        "ORDER BY o.SORT_ORDER",
                new String[] {
                        langWithRegion,
                        langWithRegion,
                        Long.toString(mOptionListId)
                });

        try {
            if (optionCursor.moveToFirst()){
                do {
                    keyValueArray.add(optionCursor.getString(0));
                    labelArray.add(optionCursor.getString(1));
                    sortOrderArray.add(optionCursor.getInt(3));
                } while (optionCursor.moveToNext());
            }
        } finally {
            if (optionCursor != null) optionCursor.close();
            // Because these assignments sit in the finally block, they still run if reading a row
            // throws, and the arrays then hold the rows read before the failure.
            mKeyValueArray = keyValueArray.toArray(new String[keyValueArray.size()]);
            mLabelArray = labelArray.toArray(new String[labelArray.size()]);
            mSortOrderArray = sortOrderArray.toArray(new Integer[sortOrderArray.size()]);
        }
    }

    /**
     * Shared by load() and loadAll(). It returns early only when the last finished load was of the
     * same kind. Switching kinds reloads: load() after loadAll() finds LOADED_ALL, not
     * LOADED_CONDITION, and queries again. A cached conditional load does not re-evaluate formulas
     * or pick up a new jump index until invalidate() is called.
     */
    private void loadOptionsWithCondition(boolean loadWithConditions) {

        if(zcFormula == null){
            zcFormula = ZCFormula.getInstance();
        }

        isExist = true;

        if (loadWithConditions && mLoaded == LoadType.LOADED_CONDITION) {
            return;
        } else if (!loadWithConditions && mLoaded == LoadType.LOADED_ALL) {
            return;
        }
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor optionListCursor = db.query("ZCOptionList", new String[]{
                "NAME",
                "VERSION",
                "IS_LOCKED",
                "CREATED_DATE",
                "CREATED_BY",
                "MODIFIED_DATE",
                "MODIFIED_BY",
                "IS_DOWNLOADABLE",
                "REFERENCE_ID",
                "STRUCTURE_STATUS",
        } , "OPTION_LIST_ID=?", new String[] {
                Long.toString(mOptionListId)
        }, null, null, null);

        try {
            // If no row matches, mVersion, mReferenceId and mStructureStatus keep their previous
            // values.
            if (optionListCursor.moveToFirst()) {
                String name = optionListCursor.getString(0);
                mVersion = optionListCursor.getInt(1);
                boolean isLocked = ((optionListCursor.getInt(2)) != 0);
                // The stored times are multiplied by 1000 to get the milliseconds Date expects, so
                // 1,000 becomes 1,000,000.
                Date createdDate = new Date((optionListCursor.getLong(3)*1000));
                String createdBy = optionListCursor.getString(4);
                Date modifiedDate = new Date((optionListCursor.getLong(5)*1000));
                String modifiedBy = optionListCursor.getString(6);
                boolean isDownloadable = ((optionListCursor.getInt(7)) != 0);
                mReferenceId = optionListCursor.getString(8);
                mStructureStatus = optionListCursor.getInt(9);
            }
        } finally {
            ZLog.d("ZCOptionList", "ZCOptionList get STRUCTURE_STATUS = " + mStructureStatus
                    + " mVersion = "+mVersion + " mOptionListId = " + mOptionListId);
            if (optionListCursor != null) optionListCursor.close();
        }

        // The kind of load chosen here is also the one recorded in mLoaded below.
        if (loadWithConditions) {
            loadConditionalOptionArray();
        } else {
            loadOptionArray();
        }

        // mLoaded is set only after the options load finishes, so if that load throws, the next
        // call tries again.
        if (loadWithConditions) {
            mLoaded = LoadType.LOADED_CONDITION;
        } else {
            mLoaded = LoadType.LOADED_ALL;
        }
    }

    private static void setJumpIndexForTargetOptionList(long optListId, int index) {
        if (_jumpIndexDictionary == null) {
            _jumpIndexDictionary = new HashMap<Long, Integer>();
        }

        // A later call for the same target list replaces the earlier index.
        _jumpIndexDictionary.put(optListId, index);
    }

    /**
     * Returns true when no local row exists for the id with VERSION at least serverVersion. Local
     * version 3 with server version 4 returns true, equal versions return false, and a list
     * missing locally returns true.
     */
    public static boolean shouldDownloadOptionList(long optionListId, int serverVersion) {
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor optionListCursor = db.rawQuery("SELECT OPTION_LIST_ID FROM ZCOptionList where OPTION_LIST_ID=? and VERSION>=?", new String[]{
                        Long.toString(optionListId), Long.toString(serverVersion)

        });

        try {
            return !optionListCursor.moveToFirst();
        } finally {
            if (optionListCursor != null) optionListCursor.close();
        }
    }

    /**
     * Returns null when no option has that sort order. If several do, the first row the cursor
     * returns is used.
     */
    public String getKeyForSortOrder(int reqSortOrder) {
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor keyCursor = db.rawQuery("SELECT KEY_VALUE FROM ZCOptions WHERE OPTION_LIST_ID=? AND SORT_ORDER=?", new String[]{
                Long.toString(mOptionListId), Integer.toString(reqSortOrder)
        });

        String key = null;

        try {
            if (keyCursor.moveToFirst()) {
                key = keyCursor.getString(0);

            }
        } finally {
            if (keyCursor != null) keyCursor.close();
        }

        return key;
    }

    /**
     * Returns the array field itself, which is null before any load.
     */
    public String[] getKeyValueArray() {
        return mKeyValueArray;
    }

    public String[] getLabelArray() {
        return mLabelArray;
    }

    /**
     * Returns null when no option has the key, or when every label it could use is null.
     */
    public String getLabelForKey(String reqKeyValue) {
        final SQLiteDatabase db = EMApplication.getDatabase();
        final String langWithRegion = Util.langWithRegionFiltered();
        final Cursor labelCursor = db.rawQuery("SELECT ifnull(ol.LABEL, ifnull(ol2.LABEL, o.LABEL)) " +
                        "FROM ZCOptions AS o " +
                        "left join ZCOptionsLabel AS ol " +
                        "ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID " +
                        "AND o.OPTION_ID = ol.OPTION_ID " +
                        "AND ol.LANG_CODE=? " +
                        "left join ZCOptionsLabel AS ol2 " +
                        "ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID " +
                        "AND o.OPTION_ID = ol2.OPTION_ID " +
                        "AND ol2.LANG_CODE=? " +
                        "WHERE o.OPTION_LIST_ID=? " +
                        "AND o.KEY_VALUE=?",
                new String[]{
                        langWithRegion, langWithRegion,
                        Long.toString(mOptionListId), reqKeyValue
                });

        String label = null;

        try {
            if (labelCursor.moveToFirst()) {
                label = labelCursor.getString(0);
            }
        } finally {
            if (labelCursor != null) labelCursor.close();
        }

        return label;
    }

    /**
     * Uses the same label fallback as getLabelForKey, but selects by sort order. Returns null when
     * nothing matches.
     */
    public String getLabelForSortOrder(int sortOrder) {
        final String langWithRegion = Util.langWithRegionFiltered();
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor labelCursor = db.rawQuery("SELECT ifnull(ol.LABEL, ifnull(ol2.LABEL, o.LABEL)) " +
                "FROM ZCOptions AS o " +
                "left join ZCOptionsLabel AS ol " +
                "ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID " +
                "AND o.OPTION_ID = ol.OPTION_ID " +
                "AND ol.LANG_CODE=? " +
                "left join ZCOptionsLabel AS ol2 " +
                "ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID " +
                "AND o.OPTION_ID = ol2.OPTION_ID " +
                "AND ol2.LANG_CODE=? " +
                "WHERE o.OPTION_LIST_ID=? " +
                "AND o.SORT_ORDER=?",
                new String[]{
                        langWithRegion, langWithRegion,
                        Long.toString(mOptionListId), Integer.toString(sortOrder)
                });

        String label = null;

        try {
            if (labelCursor.moveToFirst()) {
                label = labelCursor.getString(0);
            }
        } finally {
            if (labelCursor != null) labelCursor.close();
        }

        return label;
    }

    /**
     * Null before the first load, NOT_LOADED after invalidate().
     */
    public LoadType getLoaded() {
        return mLoaded;
    }

    public ArrayList<ZCOptionListItem> getOptionListItemsArray() {
        return mOptionListItemsArray;
    }

    public Integer[] getSortOrderArray() {
        return mSortOrderArray;
    }

    /**
     * Returns -1 when the key is not in the list.
     */
    public int getSortOrderForKey(String reqKeyValue) {
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor orderCursor = db.rawQuery("SELECT SORT_ORDER FROM ZCOptions WHERE OPTION_LIST_ID=? AND KEY_VALUE=?",
                new String[]{
                        Long.toString(mOptionListId), reqKeyValue
                });

        int order = -1;

        try {
            if (orderCursor.moveToFirst()) {
                order = orderCursor.getInt(0);
            }
        } finally {
            if (orderCursor != null) orderCursor.close();
        }

        return order;
    }

    /**
     * The next load() or loadAll() queries again. The static jump indexes are left as they are.
     */
    public void invalidate() {
        mLoaded = LoadType.NOT_LOADED;
    }

    public void load() {
        loadOptionsWithCondition(true);
    }
    public void loadAll() {
        loadOptionsWithCondition(false);
    }

    /**
     * Counts every option in the list, whatever its condition or the jump index. COUNT skips rows
     * whose SORT_ORDER is NULL.
     */
    public int size() {
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor sizeCursor = db.rawQuery("SELECT COUNT(SORT_ORDER) " +
                        "FROM ZCOptions " +
                        "WHERE OPTION_LIST_ID=?",
                new String[] {
                Long.toString(mOptionListId)
        });

        int size = 0;

        try {
            if (sizeCursor.moveToFirst()) {
                size = sizeCursor.getInt(0);
            }
        } finally {
            if (sizeCursor != null) sizeCursor.close();
        }

        return size;
    }
}
