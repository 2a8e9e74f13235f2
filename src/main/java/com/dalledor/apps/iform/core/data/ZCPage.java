package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.AttributeValidator;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Page meta data
 */
public class ZCPage
{
    /**
     * Database row id of this page. Every query and update in this class is keyed on it, and it
     * never changes after construction.
     */
    private long _primaryKey;

    /**
     * Built on the first call to getDisplayFieldIndex() and kept for the life of the object.
     */
    private int[] mDisplayFieldIndexList = null;
    /**
     * Built on the first call to getSortFieldElementIdList() and kept for the life of the object.
     * The sign of each entry encodes the sort direction.
     */
    private long[] mSortFieldElementIdList = null;

    private String _name;
    private String _description;
    private int _version;
    private Date _createdDate;
    private String _createdBy;
    private Date _modifiedDate;
    private String _modifiedBy;
    private boolean _isDisabled;
    private String _referenceId1;
    private String _referenceId2;
    private String _referenceId3;
    private String _referenceId4;
    private String _referenceId5;
    private boolean _isLocked;
    private Bitmap _icon;
    private int _sortOrder;
    private String _label;
    private boolean _isSub;
    private Date _lastRecordDate;
    private boolean _isLookup;
    private String _pageJavascript;
    private String _labelIconsUrl;
    private Map<String, String> mDynamicAttributesMap;
    /**
     * 0 means not checked yet, 1 means valid, -1 means invalid, and -2 means a sub page is
     * invalid. Only isValidPageStructure() runs the full check, and only when this is 0.
     */
    public int mStructureStatus;

    /**
     * Set by load(). It stays false when no ZCPage row has this id.
     */
    public boolean isExsit;

    private boolean _loaded;
    /**
     * Only the plain setters set this, and save() writes to the database only when it is true.
     * setStructureStatus() writes straight to the database and leaves it alone.
     */
    private boolean _dirty;

    /**
     * Constructor.
     * 
     * @param primaryKey
     *            Primary key in database
     */
    public ZCPage(long primaryKey)
    {
        _primaryKey = primaryKey;
    }

    /**
     * Deletes all pages that are not assigned.
     * 
     * @param pages Pages to keep.
     */
    public static void deletePagesNotAssigned(ArrayList<Long> pages)
    {
        // Deletes every stored page whose id is not in the list. An empty list deletes all pages.
        ZCPage[] existPages = getPages();

        for (int i = 0; i < existPages.length; i++)
        {
            ZCPage existPage = existPages[i];
            long pageId = existPage.getPrimaryKey();

            // The long is boxed to a Long here, so contains() compares values and not references.
            if (!pages.contains(pageId))
            {
                existPage.deleteFromDatabase();
            }
        }
    }

    /**
     * Returns the main pages (no child pages).
     * 
     * @return Array of ZCPage
     */
    public static ZCPage[] getMainPages()
    {
        ZLog.d("ZCPage", "ZCPage get main pages");

        SQLiteDatabase db = EMApplication.getDatabase();

        ArrayList<ZCPage> mainPages = new ArrayList<ZCPage>();

        // The result feeds the main menu, so sub pages are excluded and rows come back in display
        // order.
        Cursor c = db.rawQuery("SELECT ID FROM ZCPage WHERE IS_SUB=0 ORDER BY SORT_ORDER", null);

        try
        {
            if (c.moveToFirst())
            {
                mainPages.ensureCapacity(c.getCount());

                do
                {
                    mainPages.add(new ZCPage(c.getLong(0)));
                }
                while (c.moveToNext());
            }
        } finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return mainPages.toArray(new ZCPage[mainPages.size()]);
    }

    /**
     * Returns the ZCPageId from the pageName.
     *
     * @return ZCPageId
     */
    public static long getPageIdFromPageName(String pageName)
    {
        SQLiteDatabase db = EMApplication.getDatabase();
        String query = "SELECT ID FROM ZCPage where NAME=?";
        Cursor c = db.rawQuery(query, new String[]{pageName});
        long pageId = 0;

        if (c != null) {
            try {
                // With no matching row, moveToFirst() fails and getLong() throws. The catch then
                // keeps 0, so callers treat 0 as "not found". If several pages share the name, the
                // id of the last row wins.
                c.moveToFirst();
                do {
                    pageId = c.getLong(0);
                } while (c.moveToNext());
            } catch (Exception e) {
                // No matching page -> keep the id found so far
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return pageId;
    }

    /**
     * Returns an array of all pages
     * @return array of all pages
     */
    private static ZCPage[] getPages()
    {
        SQLiteDatabase db = EMApplication.getDatabase();

        ArrayList<ZCPage> pages = new ArrayList<ZCPage>();

        Cursor c = db.rawQuery("SELECT ID FROM ZCPage ORDER BY SORT_ORDER", null);

        try
        {
            if (c.moveToFirst())
            {
                pages.ensureCapacity(c.getCount());

                do
                {
                    pages.add(new ZCPage(c.getLong(0)));
                }
                while (c.moveToNext());
            }
        } finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return pages.toArray(new ZCPage[pages.size()]);
    }

    /**
     * Initial all pages structure status = 0
     */
    public static void initializeAllPagesStructureStatus()
    {
        ZLog.d("ZCPage", "Initial all pages status = 0");
        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        db.execSQL("UPDATE ZCPage SET STRUCTURE_STATUS = 0");
    }

    /**
     * this method check if it is required to download the page or not.
     * it simply does that by checking if the page's version/timestamp on server is greater than the page in device db.
     *
     * @return true to download it, otherwise false
     */
    public static boolean shouldDownloadPage(long pageId, int newPageVersion)
    {
        SQLiteDatabase db = EMApplication.getDatabase();
        // Counts the rows for this id whose stored version is at least the new one. For example, a
        // stored version of 3 and a new version of 4 give 0, so the page is downloaded. A stored 4
        // and a new 4 give 1, so it is skipped. A page that is not stored yet also gives 0.
        Cursor c = db.rawQuery("SELECT COUNT(ID) FROM ZCPage where ID=? and VERSION>=?", new String[]
        {
                Long.toString(pageId), Long.toString(newPageVersion)
        });

        if (c != null)
        {
            try
            {
                c.moveToFirst();
                int count = c.getInt(0);
                if (count == 0) {
                    return true; // if count == 0: we should download it
                } else {
                    return false; // if count == 1: we shouldn't download it
                }
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        } else {
            // With no cursor, the state is unknown, so the page is downloaded anyway.
            return true;
        }
    }

    /**
     * Deletes the page from the database.
     */
    public void deleteFromDatabase()
    {
        ZLog.d("ZCPage", "Deleting page " + _primaryKey);

        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        // Dependencies go first because their filter selects through ZCElement rows of this page.
        // If the elements were deleted first, the subquery would match nothing and the dependency
        // rows would stay behind.
        db.delete("ZCElementDependency", "PARENT_ELEMENT_ID in (SELECT ID FROM ZCElement where PAGE_ID=?)", new String[]
        {
                Long.toString(_primaryKey)
        });
        db.delete("ZCElement", "PAGE_ID=?", new String[]
        {
                Long.toString(_primaryKey)
        });
        // The page row goes last, after everything that refers to it.
        db.delete("ZCPage", "ID=?", new String[]
        {
                Long.toString(_primaryKey)
        });
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (ZCPage.class != obj.getClass())
        {
            return false;
        }

        final ZCPage other = (ZCPage) obj;

        // Every loaded field counts, including the icon bitmap and the structure status. The
        // cached index lists and the dynamic attributes do not.
        if (!Objects.equals(_primaryKey, other._primaryKey)
                || !Objects.equals(_name, other._name)
                || !Objects.equals(_description, other._description)
                || !Objects.equals(_version, other._version)
                || !Objects.equals(_createdDate, other._createdDate)
                || !Objects.equals(_createdBy, other._createdBy)
                || !Objects.equals(_modifiedDate, other._modifiedDate)
                || !Objects.equals(_modifiedBy, other._modifiedBy)
                || !Objects.equals(_isDisabled, other.isDisabled())
                || !Objects.equals(_referenceId1, other._referenceId1)
                || !Objects.equals(_referenceId2, other._referenceId2)
                || !Objects.equals(_referenceId3, other._referenceId3)
                || !Objects.equals(_referenceId4, other._referenceId4)
                || !Objects.equals(_referenceId5, other._referenceId5)
                || !Objects.equals(_isLocked, other._isLocked)
                || !Objects.equals(_icon, other._icon)
                || !Objects.equals(_sortOrder, other._sortOrder)
                || !Objects.equals(_label, other._label)
                || !Objects.equals(_isSub, other._isSub)
                || !Objects.equals(_lastRecordDate, other._lastRecordDate)
                || !Objects.equals(_isLookup, other._isLookup)
                || !Objects.equals(_pageJavascript, other._pageJavascript)
                || !Objects.equals(_labelIconsUrl, other._labelIconsUrl)
                || !Objects.equals(mStructureStatus, other.mStructureStatus))
        {
            return false;
        }

        return true;
    }

    /**
     * @return Created by name.
     */
    public String getCreatedBy()
    {
        return _createdBy;
    }

    /**
     * @return Creation date.
     */
    public Date getCreatedDate()
    {
        return _createdDate;
    }

    /**
     * @return Page description.
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * Gets the list of fields from the page that should be shown in the record's header.
     * 
     * @return Array with the fields from the page that should be shown in the record's header.
     */
    public int[] getDisplayFieldIndex()
    {
        // The result is cached, so later changes to reference id 2 do not change what is returned.
        if (mDisplayFieldIndexList == null)
        {
            String displayFields = "";
            ArrayList<Integer> displayIndex = new ArrayList<Integer>();

            // With no configuration, the first three fields are shown.
            if (_referenceId2 == null || _referenceId2.isEmpty())
            {
                displayFields = "0,1,2";
            }
            else
            {
                // Reads a setting from reference id 2. For example, "DISPLAYFIELD=1,
                // 3;SORTFIELD=0" gives "1, 3", which gives {1, 3}.
                Pattern pattern = Pattern.compile("DISPLAYFIELD=([^;]+)");
                Matcher matcher = pattern.matcher(_referenceId2);

                if (matcher.find())
                {
                    displayFields = matcher.group(1);
                }
                else
                {
                    // If the display fields are not given default to show first field
                    displayFields = "0";
                }
            }

            String[] displayFieldList = displayFields.split(",");

            for (int i = 0; i < displayFieldList.length; ++i)
            {
                try
                {
                    // Entries that are not numbers are skipped, so "1,x,2" gives {1, 2}. Indexes
                    // are not checked against the page's field count here.
                    int index = Integer.parseInt(displayFieldList[i].trim());

                    displayIndex.add(index);
                }
                catch (Exception e)
                {
                    // In case it cannot parse a display field index -> do nothing
                }
            }

            mDisplayFieldIndexList = ArrayUtils.toPrimitive(displayIndex.toArray(new Integer[displayIndex.size()]));
        }

        return mDisplayFieldIndexList;
    }

    /**
     * @return the dynamicAttributesMap
     */
    public Map<String, String> getDynamicAttributesMap()
    {
        return mDynamicAttributesMap;
    }

    /**
     * @return Page icon.
     */
    public Bitmap getIcon()
    {
        return _icon;
    }

    /**
     * @return Page Label.
     */
    public String getLabel()
    {
        return _label;
    }

    /**
     * @return Modified by name.
     */
    public String getModifiedBy()
    {
        return _modifiedBy;
    }

    /**
     * @return Modified date.
     */
    public Date getModifiedDate()
    {
        return _modifiedDate;
    }

    /**
     * @return Page name.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return Page Javascript.
     */
    public String getPageJavascript()
    {
        return _pageJavascript;
    }

    /**
     * @return Primary key.
     */
    public long getPrimaryKey()
    {
        return _primaryKey;
    }

    /**
     * @return Page type.
     */
    public String getReferenceId1()
    {
        return _referenceId1;
    }

    /**
     * @return Reference id 3.
     */
    public String getReferenceId3()
    {
        return _referenceId3;
    }

    /**
     * @return Reference id 4.
     */
    public String getReferenceId4()
    {
        return _referenceId4;
    }

    /**
     * Gets the list of element id's from the page that should be used for sorting the display table.
     * 
     * @return Array with the element ID's from the page that should be used for sorting the display table.
     */
    public long[] getSortFieldElementIdList()
    {
        if (mSortFieldElementIdList == null)
        {
            ArrayList<Long> sortIndex = new ArrayList<Long>();
            String sortFields = "";

            // With no sort fields, the list is empty and rows keep their database order.
            if (_referenceId2 == null || _referenceId2.isEmpty())
            {
                // Default to none, that way the default database order is kept.
                sortFields = "";
            }
            else
            {
                Pattern pattern = Pattern.compile("SORTFIELD=([^;]+)");
                Matcher matcher = pattern.matcher(_referenceId2);

                if (matcher.find())
                {
                    sortFields = matcher.group(1);
                }
                else
                {
                    // Default to none
                    sortFields = "";
                }
            }

            if (sortFields.length() != 0)
            {
                // Indexes in SORTFIELD count positions in the page's elements in sort order, not
                // element ids.
                ZCElement[] pageElements = ZCElement.getElementForPageBySortOrder(_primaryKey);

                String[] sortFieldList = sortFields.split(",");

                // Matches an index with an optional "a" or "d" suffix. Text is lowercased first,
                // so "2D" also counts as descending. A missing suffix means ascending.
                Pattern ascOrDescPattern = Pattern.compile("([0-9]+)([ad]?)");

                for (int i = 0; i < sortFieldList.length; ++i)
                {
                    try
                    {
                        String sortField = sortFieldList[i].trim().toLowerCase(Locale.US);

                        Matcher m = ascOrDescPattern.matcher(sortField);

                        if (m.find())
                        {
                            int index = Integer.parseInt(m.group(1));
                            boolean isAscending = m.group(2).equals("d") ? false : true;

                            // If ascending is used the ID is positive or if descending is used the ID is negative
                            long elementId = pageElements[index].getPrimaryKey() * (isAscending ? 1 : -1);

                            sortIndex.add(elementId);
                        }
                    }
                    catch (Exception e)
                    {
                        // In case it cannot parse a sort field index -> do nothing
                        ZLog.d("ZCPage", "Could not parse sort field: " + sortFieldList[i]);
                    }
                }
            }

            // Computed once per object, like the display field list.
            mSortFieldElementIdList = ArrayUtils.toPrimitive(sortIndex.toArray(new Long[sortIndex.size()]));
        }

        return mSortFieldElementIdList;
    }

    /**
     * @return Version number.
     */
    public int getVersion()
    {
        return _version;
    }

    /**
     * See if the page is disabled or not.
     * 
     * @return True if the page is disabled else false.
     */
    public boolean isDisabled()
    {
        return _isDisabled;
    }

    /**
     * Check if this page is a informative page type.
     * 
     * @return True if page is informative otherwise false.
     */
    public boolean isInformative()
    {
        if (_referenceId1 == null)
        {
            return false;
        }

        // Substring match, so any reference id 1 that contains the marker counts.
        return _referenceId1.contains("PAGETYPE_INFO");
    }

    /**
     * Checks existence of Lookup elements with datatype 44 (Location)
     * 
     * @return true if it has a lookup element with type 44
     */
    public boolean isLocationChangeAllowed()
    {
        return ZCElement.getElementForPageByDataType(_primaryKey, 44).length > 0;
    }
    
    /**
     * Runs the full structure check only while the stored status is 0. The result is saved as 1 or
     * -1, so later calls just read it back. The check fails when any option list is missing or not
     * valid, when any lookup points to a page or column that is not found, or when any sub page
     * fails the same check recursively.
     */
    public boolean isValidPageStructure()
    {
        ZLog.d("ZCPage", "ZCPage check is valid page structure current status = " + mStructureStatus);
        
        if(mStructureStatus == 0)
        {
            Boolean structureStatus = true;
            
            // If one of those items are invalid the whole page will be invalid
            // Check that all single options lists has a valid structure
            ArrayList<ZCElement> checkList = new ArrayList<ZCElement>();
            checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 8))));
            checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 7))));
            checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 36))));
            checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 9))));
            
            for(ZCElement element:checkList)
            {
                element.load();
                
                Long optionListId = element.getOptionListId();
                
                // An option list id of 0 or less means the element has none, so there is nothing
                // to check. The id is unboxed, so a null id would throw here.
                if(optionListId > 0)
                {
                    ZCOptionList optionList = new ZCOptionList(optionListId);
                    optionList.load();
                    
                    // The option list must exist and must itself have status 1. Its status 0
                    // counts as a failure here.
                    if(!(optionList.isExist && optionList.mStructureStatus == 1))
                    {
                        structureStatus = false;
                        break;
                    }
                }
            }
            
            checkList.clear();
            
            // Check that all lookup items has a valid structure
            if(structureStatus)
            {
                checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 1))));
                checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 19))));
                checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 16))));
                checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 33))));
                checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 2))));
                
                for(ZCElement element:checkList)
                {
                    element.load();
                    
                    if(element.isLookUp())
                    {
                        // getPageIdFromPageName() returns 0 when no page is found, and that fails
                        // the page.
                        Long pageId = getPageIdFromPageName(element.getSmartTblSearch());
                        Long columnId = ZCElement.getElementIdFromElementName(element.getSmartTblSearchCol(), pageId);
                        
                        if(pageId == 0 || columnId == 0)
                        {
                            structureStatus = false;
                            break;
                        }
                    }
                }
                
                checkList.clear();
            }
            
            // Check that all sub pages has a valid structure
            if(structureStatus)
            {
                checkList.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 18))));
                
                for(ZCElement element:checkList)
                {
                    element.load();
                    
                    if(checkList.size() > 0)
                    {
                        // For sub page elements, the data size holds the id of the sub page.
                        ZCPage pageElement = new ZCPage(element.getDataSize());
                        pageElement.load();
                        
                        // Recursive. A sub page that is still at status 0 is fully checked, and
                        // its own status is stored, before this page's status is decided.
                        if(!(pageElement.isExsit && pageElement.isValidPageStructure()))
                        {
                            structureStatus = false;
                            break;
                        }
                    }
                }
                
                checkList.clear();
            }
            
            ZLog.d("ZCPage", "ZCPage is valid page structure result = " + structureStatus);
            
            // Set status = -1 if page structure is invalid else set that structure status = 1
            setStructureStatus(structureStatus ? 1:-1);
            
            return structureStatus;
        }
        else
        {
            return mStructureStatus == 1;
        }
    }
    
    /**
     * Cheaper check. It trusts stored statuses and only walks sub pages. A page with a negative
     * status fails right away. A failing sub page marks both itself and this page -2. The loop
     * stops at the first failing sub page, and the method then returns false.
     */
    public boolean isValidPageStructureSimpleCheck()
    {
        Boolean structureStatus = false;
        
        // If one of those items are invalid the whole page will be invalid
        if(mStructureStatus >= 0)
        {
            structureStatus = true;
            
            ZCElement[] checkList = ZCElement.getElementForPageByDataType(_primaryKey, 18);
            
            for(ZCElement element:checkList)
            {
                element.load();
                
                // Load page structure status to check if it's valid or not.
                ZCPage pageElement = new ZCPage(element.getDataSize());
                // Only the status column is read, not the full page.
                pageElement.loadStructureStatus();
                
                structureStatus = pageElement.isValidPageStructureSimpleCheck();
                
                if(!structureStatus)
                {
                    // If one of the page is invalid then the page itself is invalid -> set Structure status = -2 for that page.
                    pageElement.setStructureStatus(-2);
                    // The status is already written by setStructureStatus(). This save() writes
                    // other fields only when they are dirty, and it resets the loaded state.
                    pageElement.save();
                    
                    setStructureStatus(-2);
                    save();
                    break;
                }
            }
        }
        
        return structureStatus;
    }

    /**
     * Loads the page from the database.
     */
    public void load()
    {
        // Once loaded, this returns early until save() clears _loaded. This also means the dynamic
        // attributes are not rebuilt.
        if (_loaded)
        {
            return;
        }

        SQLiteDatabase db = EMApplication.getDatabase();
        String lang = Util.langWithRegionFiltered();

        // Reset before the query, so a reload of a deleted row reports that it no longer exists.
        isExsit = false;
        // The label falls back from the first language match, to the second, to the page's own
        // label. Both joins use the same language code, so the second can only repeat the first.
        Cursor c = db.rawQuery(
            "SELECT p.ID, p.NAME, p.DESCRIPTION, p.VERSION, p.CREATED_DATE, p.CREATED_BY, p.MODIFIED_DATE, p.MODIFIED_BY, p.IS_DISABLED, p.REFERENCE_ID_1, p.REFERENCE_ID_2, p.REFERENCE_ID_3, p.REFERENCE_ID_4, p.REFERENCE_ID_5, p.IS_LOCKED, p.ICON, p.SORT_ORDER, ifnull(pl.LABEL, ifnull(pl2.LABEL, p.LABEL)) AS LABEL, p.IS_SUB, p.LAST_RECORD_DATE, p.IS_LOOKUP, p.PAGE_JAVASCRIPT, p.STRUCTURE_STATUS "
                + "FROM ZCPage AS p "
                + "left join ZCPageLabel AS pl on p.ID = pl.PAGE_ID AND pl.LANG_CODE=? "
                + "left join ZCPageLabel AS pl2 on p.ID = pl2.PAGE_ID AND pl2.LANG_CODE=? WHERE p.ID=?", new String[]
                {
                    lang, lang, Long.toString(_primaryKey)
                });

        try
        {
            if (c.moveToFirst())
            {
                isExsit = true;
                _name = c.getString(1);
                _description = c.getString(2);
                _version = c.getInt(3);
                // Dates are stored in seconds and converted to milliseconds here. For example,
                // 1500 gives 1,500,000 ms. A NULL column reads as 0, which becomes the epoch
                // rather than null.
                _createdDate = new Date(c.getLong(4) * 1000L);
                _createdBy = c.getString(5);
                _modifiedDate = new Date(c.getLong(6) * 1000L);
                _modifiedBy = c.getString(7);
                _isDisabled = c.getInt(8) == 1;
                _referenceId1 = c.getString(9);
                _referenceId2 = c.getString(10);
                _referenceId3 = c.getString(11);
                _referenceId4 = c.getString(12);
                _referenceId5 = c.getString(13);
                _isLocked = c.getInt(14) == 1;

                byte[] data = c.getBlob(15);

                if (data != null)
                {
                    _icon = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                else
                {
                    _icon = null;
                }

                _sortOrder = c.getInt(16);
                _label = c.getString(17);
                _isSub = c.getInt(18) == 1;
                _lastRecordDate = new Date(c.getLong(19) * 1000L);
                _isLookup = c.getInt(20) == 1;
                _pageJavascript = c.getString(21);

                mStructureStatus = c.getInt(22);
            }

            // Set even when no row was found, so a missing page is not queried again until save()
            // resets it.
            _loaded = true;
            _dirty = false;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        
        // Runs even when the row does not exist. The map is rebuilt from ZCPageAttribute on every
        // load that is not skipped.
        List<DynamicAttribute> dynamicAttributeList = ZCPageAttribute.getAttributeListForPage(_primaryKey);
        AttributeValidator validator = new AttributeValidator(dynamicAttributeList);
        mDynamicAttributesMap = validator.validateAttributes();
    }
    
    public void loadStructureStatus()
    {
        SQLiteDatabase db = EMApplication.getDatabase();

        Cursor cursor = db.query("ZCPage",
            new String[]
            {
                "STRUCTURE_STATUS"
            }, "ID=?", new String[]
            {
                String.valueOf(_primaryKey)
            }, null, null, null);

        try
        {
            if (cursor.moveToFirst())
            {
                // Leaves the current status unchanged when no row exists.
                mStructureStatus = cursor.getInt(cursor.getColumnIndex("STRUCTURE_STATUS"));
            }
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Saves the page to the database.
     */
    public void save()
    {
        // Updates only an existing row. Nothing is inserted, so a page whose row is missing stays
        // missing.
        if (_dirty)
        {
            SQLiteDatabase db = EMApplication.getWriteableDatabase();

            ContentValues values = new ContentValues();
            values.put("NAME", _name);
            values.put("DESCRIPTION", _description);
            values.put("VERSION", _version);
            // Stored as fractional seconds, the reverse of load(). For example, 1500 ms gives 1.5.
            // Null dates throw here, so the dates must be set or loaded before a dirty save.
            values.put("CREATED_DATE", (double) _createdDate.getTime() / 1000);
            values.put("CREATED_BY", _createdBy);
            values.put("MODIFIED_DATE", (double) _modifiedDate.getTime() / 1000);
            values.put("MODIFIED_BY", _modifiedBy);
            values.put("IS_DISABLED", _isDisabled);
            values.put("REFERENCE_ID_1", _referenceId1);
            values.put("REFERENCE_ID_2", _referenceId2);
            values.put("REFERENCE_ID_3", _referenceId3);
            values.put("REFERENCE_ID_4", _referenceId4);
            values.put("REFERENCE_ID_5", _referenceId5);
            values.put("IS_LOCKED", _isLocked);

            // A null icon leaves the stored icon unchanged rather than clearing it.
            if (_icon != null)
            {
                values.put("ICON", Util.getBitmapAsByteArray(_icon));
            }

            values.put("LABEL", _label);
            values.put("IS_SUB", _isSub);
            values.put("LAST_RECORD_DATE", (double) _lastRecordDate.getTime() / 1000);
            values.put("IS_LOOKUP", _isLookup);
            values.put("SORT_ORDER", _sortOrder);
            values.put("PAGE_JAVASCRIPT", _pageJavascript);
            values.put("STRUCTURE_STATUS", mStructureStatus);

            db.update("ZCPage", values, "ID=?", new String[]
            {
                Long.toString(_primaryKey)
            });

            _dirty = false;
        }

        // Runs whether or not anything was written. The heavy fields are dropped and _loaded is
        // cleared, so the next load() re-reads the row. Until then, these getters return null.
        _createdDate = null;
        _modifiedDate = null;
        _icon = null;
        _loaded = false;
    }

    /**
     * Sets the created by name.
     * 
     * @param createdBy String with created by name.
     */
    public void setCreatedBy(String createdBy)
    {
        // The null check on the old value means assigning null to a null field still marks the
        // page dirty. The same holds for every setter below that follows this pattern.
        if (_createdBy != null && _createdBy.equals(createdBy))
        {
            return;
        }

        _createdBy = createdBy;
        _dirty = true;
    }

    /**
     * Sets the created date.
     * 
     * @param createdDate Date when page was created.
     */
    public void setCreatedDate(Date createdDate)
    {
        if (_createdDate != null && _createdDate.equals(createdDate))
        {
            return;
        }

        _createdDate = createdDate;
        _dirty = true;
    }

    /**
     * Sets the page description.
     * 
     * @param description String with description.
     */
    public void setDescription(String description)
    {
        if (_description != null && _description.equals(description))
        {
            return;
        }

        _description = description;
        _dirty = true;
    }

    /**
     * Sets if the page is disabled or not.
     * 
     * @param isDisabled True if the page is disabled else false.
     */
    public void setDisabled(boolean isDisabled)
    {
        if (_isDisabled == isDisabled)
        {
            return;
        }

        _isDisabled = isDisabled;
        _dirty = true;
    }

    /**
     * Sets the page icon.
     * 
     * @param icon Page icon.
     */
    public void setIcon(Bitmap icon)
    {
        // Bitmap equality is by reference, so an equal-looking new bitmap still marks the page
        // dirty.
        if (_icon != null && _icon.equals(icon))
        {
            return;
        }

        _icon = icon;
        _dirty = true;
    }

    /**
     * Sets the page label.
     * 
     * @param label Page label.
     */
    public void setLabel(String label)
    {
        if (_label != null && _label.equals(label))
        {
            return;
        }

        _label = label;
        _dirty = true;
    }

    /**
     * Sets the url for the page labels icons.
     * 
     * @param labelIconsUrl Url.
     */
    public void setLabelIconsUrl(String labelIconsUrl)
    {
        // Not one of the saved columns. Setting it marks the page dirty but is never written by
        // save().
        if (_labelIconsUrl != null && _labelIconsUrl.equals(labelIconsUrl))
        {
            return;
        }

        _labelIconsUrl = labelIconsUrl;
        _dirty = true;
    }

    /**
     * Sets the last record date of the page.
     * 
     * @param lastRecordDate Date.
     */
    public void setLastRecordDate(Date lastRecordDate)
    {
        if (_lastRecordDate != null && _lastRecordDate.equals(lastRecordDate))
        {
            return;
        }

        _lastRecordDate = lastRecordDate;
        _dirty = true;
    }

    /**
     * Sets if the page is locked or not.
     * 
     * @param isLocked True if the page is locked else false.
     */
    public void setLocked(boolean isLocked)
    {
        if (_isLocked == isLocked)
        {
            return;
        }

        _isLocked = isLocked;
        _dirty = true;
    }

    /**
     * Sets if the page is used for lookup elements.
     * 
     * @param isLookup True if the page is used for lookup elements else false.
     */
    public void setLookup(boolean isLookup)
    {
        if (_isLookup == isLookup)
        {
            return;
        }

        _isLookup = isLookup;
        _dirty = true;
    }

    /**
     * Sets the modify name.
     * 
     * @param modifiedBy String with modify name.
     */
    public void setModifiedBy(String modifiedBy)
    {
        if (_modifiedBy != null && _modifiedBy.equals(modifiedBy))
        {
            return;
        }

        _modifiedBy = modifiedBy;
        _dirty = true;
    }

    /**
     * Sets the last date the page was modified.
     * 
     * @param modifiedDate Date.
     */
    public void setModifiedDate(Date modifiedDate)
    {
        if (_modifiedDate != null && _modifiedDate.equals(modifiedDate))
        {
            return;
        }

        _modifiedDate = modifiedDate;
        _dirty = true;
    }

    /**
     * Sets the page name.
     * 
     * @param name String with page name.
     */
    public void setName(String name)
    {
        if (_name != null && _name.equals(name))
        {
            return;
        }

        _name = name;
        _dirty = true;
    }

    /**
     * Sets page Javascript.
     * 
     * @param pageJavascript Page Javascript.
     */
    public void setPageJavascript(String pageJavascript)
    {
        if (_pageJavascript != null && _pageJavascript.equals(pageJavascript))
        {
            return;
        }

        _pageJavascript = pageJavascript;
        _dirty = true;
    }

    /**
     * Sets the reference id 1.
     * 
     * @param referenceId1 String with reference id 1.
     */
    public void setReferenceId1(String referenceId1)
    {
        if (_referenceId1 != null && _referenceId1.equals(referenceId1))
        {
            return;
        }

        _referenceId1 = referenceId1;
        _dirty = true;
    }

    /**
     * Sets the reference id 2.
     * 
     * @param referenceId2 String with reference id 2.
     */
    public void setReferenceId2(String referenceId2)
    {
        if (_referenceId2 != null && _referenceId2.equals(referenceId2))
        {
            return;
        }

        _referenceId2 = referenceId2;
        _dirty = true;
    }

    /**
     * Sets the reference id 3.
     * 
     * @param referenceId3 String with reference id 3.
     */
    public void setReferenceId3(String referenceId3)
    {
        if (_referenceId3 != null && _referenceId3.equals(referenceId3))
        {
            return;
        }

        _referenceId3 = referenceId3;
        _dirty = true;
    }

    /**
     * Sets the reference id 4.
     * 
     * @param referenceId4 String with reference id 4.
     */
    public void setReferenceId4(String referenceId4)
    {
        if (_referenceId4 != null && _referenceId4.equals(referenceId4))
        {
            return;
        }

        _referenceId4 = referenceId4;
        _dirty = true;
    }

    /**
     * Sets the reference id 5.
     * 
     * @param referenceId5 String with reference id 5.
     */
    public void setReferenceId5(String referenceId5)
    {
        if (_referenceId5 != null && _referenceId5.equals(referenceId5))
        {
            return;
        }

        _referenceId5 = referenceId5;
        _dirty = true;
    }

    /**
     * Sets the order that the page is shown.
     * 
     * @param sortOrder Sort order.
     */
    public void setSortOrder(int sortOrder)
    {
        if (_sortOrder == sortOrder)
        {
            return;
        }

        _sortOrder = sortOrder;
        _dirty = true;
    }
    
    /**
     * Unlike the other setters, this writes to the database immediately and does not touch _dirty.
     * Setting the same value again does nothing.
     */
    public void setStructureStatus(int newStatus)
    {
        if(newStatus != mStructureStatus)
        {
            ZLog.d("ZCPage", "Set page structure status = " + newStatus + " for page = " + _primaryKey);
            mStructureStatus = newStatus;
            
            SQLiteDatabase db = EMApplication.getWriteableDatabase();

            ContentValues values = new ContentValues();
            values.put("STRUCTURE_STATUS", newStatus);
            
            db.update("ZCPage", values, "ID=?", new String[]
            {
                Long.toString(_primaryKey)
            });
        }
    }

    /**
     * Sets if the page is a sub page.
     * 
     * @param isSub True if a sub page else false.
     */
    public void setSub(boolean isSub)
    {
        if (_isSub == isSub)
        {
            return;
        }

        _isSub = isSub;
        _dirty = true;
    }

    /**
     * Sets the version number of the page.
     * 
     * @param version Version number.
     */
    public void setVersion(int version)
    {
        if (_version == version)
        {
            return;
        }

        _version = version;
        _dirty = true;
    }

    @Override
    public String toString()
    {
        return String.format("ID: %s\nName: %s\nDesc: %s\nVersion: %s\nCreated Date: %s\nCreated By: %s\nModified Date: %s\nModified By: %s\nIs Disabled: %s\nReference Id 1: %s\nReference Id 2: %s\nReference Id 3: %s\nReference Id 4: %s\nReference Id 5: %s\nIs Locked: %s\nSort Order: %s\nLabel: %s\nIs Sub: %s\nLast Record Date: %s\nIs Lookup: %s\nPage Javascript: %s\nLabel Icons Url: %s\nStructure Status: %s",
            _primaryKey, _name, _description, _version, _createdDate, _createdBy, _modifiedDate, _modifiedBy, _isDisabled, _referenceId1, _referenceId2, _referenceId3, _referenceId4, _referenceId5, _isLocked, _sortOrder, _label, _isSub, _lastRecordDate, _isLookup, _pageJavascript, _labelIconsUrl, mStructureStatus);
    }
}
