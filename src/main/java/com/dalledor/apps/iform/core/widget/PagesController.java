/*
 * Loads a page, its records and the page's display-field elements and labels for a records list.
 * Records are either children of a parent record and element, or the page's top-level records. The
 * constructor stores the ids and loads at once; refresh and duplicateRecord reload everything.
 * With shouldFetchData false the records stay null, so getCount gives 0, getItem null and
 * getItemId -1. Duplication first defines a script object through ZCFormula, then copies the
 * record into it.
 */
package com.dalledor.apps.iform.core.widget;

import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public class PagesController
{

   private ZCFormula zcFormula;
   private ZCPage mPage;
   /**
    * Null until fetched; a null fetch result is replaced by an empty array.
    */
   private ZCDataRecord[] mDataRecords;
   private long mPageId; // Page id to be controlled
   private long mParentRecordId;
   private long mParentElementId;
   /**
    * Script path of the records; for top-level pages loadData replaces it with the page name.
    */
   private String mParentNamePath;
   /**
    * Parallel to the label list: the label at each index belongs to the element at that index.
    */
   private ZCElement[] mDisplayElementIdList;
   private String[] mDisplayElementLabelList;
   private boolean mShouldFetchData;

   public PagesController(long pageId, long parentRecordId, long parentElementId,
      String parentNamePath)
   {
      this(pageId, parentRecordId, parentElementId, parentNamePath, true);
   }

   public PagesController(long pageId, long parentRecordId, long parentElementId,
                          String parentNamePath, boolean shouldFetchData)
   {
      super();

      this.mPageId = pageId;
      this.mParentRecordId = parentRecordId;
      this.mParentElementId = parentElementId;

      // A null path leaves the field unset until loadData sets it for top-level pages.
      if(parentNamePath != null)
         mParentNamePath = parentNamePath;

      mShouldFetchData = shouldFetchData;

      zcFormula = ZCFormula.getInstance();

      loadData();
   }

   public void duplicateRecord(int position)
   {
      if(mDataRecords != null)
      {
          if (zcFormula == null)
          {
              zcFormula = ZCFormula.getInstance();
          }

          // The position is not range-checked, so it must be below getCount.
          ZCDataRecord record = mDataRecords[position];

          try
          {
              // The new entry's index equals the current record count, so the copy goes after the
              // existing records. With path Parent and 3 records this defines Parent[3] if needed,
              // sets Parent.index to 3 and copies into "Parent[3]".
              if(mParentRecordId > 0)
              {
                  // add new record
                  String defineJS = String.format(Locale.US, "" +
                          "if (typeof %s[%d] == 'undefined') %s[%d] = new Object(); " +
                          "%s.index = %d;", mParentNamePath, mDataRecords.length, mParentNamePath, mDataRecords.length,
                          mParentNamePath, mDataRecords.length);
                  zcFormula.set(defineJS, true);

                  record.duplicateRecord(String.format(Locale.US, "%s[%d]", mParentNamePath, mDataRecords.length));

                  // reload record
                  loadData();
              }
              else
              {
                  // add new record
                  String  defineJS = String.format(Locale.US,"var %s = new Object();", mPage.getName());
                  // A top-level record is copied into a fresh object named after the page.
                  zcFormula.set(defineJS, true);

                  record.duplicateRecord(String.format(Locale.US,"%s", mPage.getName()));

                  // reload record
                  loadData();
              }
          }
          catch (Exception e)
          {
              // Only formula errors are swallowed and printed; any other exception is rethrown.
              if (!(e instanceof ZCFormulaException)) throw e;
              e.printStackTrace();
          }
      }
   }

   public int getCount()
   {
        if (mDataRecords != null)
        {
            return mDataRecords.length;
        }

        return 0;
   }

   public String[] getDisplayElementLabelList()
   {
      return mDisplayElementLabelList;
   }

   public ZCElement[] getDisplayElementList()
   {
      return mDisplayElementIdList;
   }

   public ZCDataRecord getItem(int position)
   {
      if (mDataRecords != null)
      {
         ZCDataRecord record = mDataRecords[position];
         // The record is loaded on every call before it is returned.
         record.load();

         return record;
      }

      return null;
   }

   public long getItemId(int position)
   {
      if (mDataRecords != null)
      {
         return mDataRecords[position].getPrimaryKey();
      }

      return -1;
   }

   public ZCDataRecord[] getItems()
   {
      return mDataRecords;
   }

   public final ZCPage getPage()
   {
      return mPage;
   }

   public void loadData()
   {
      // The page is rebuilt from its id on every load, so changes made since the last load are
      // picked up.
      mPage = new ZCPage(mPageId);
      mPage.load();

       if (mShouldFetchData)
       {
           if(mParentRecordId > 0)
           {
              // load child data
              mDataRecords = ZCDataRecord.getChildDataRecordsForRecord(mParentRecordId, mPageId, mParentElementId);
           }
           else
           {
              mDataRecords = ZCDataRecord.getDataRecordsForPage(mPageId);
              mParentNamePath = mPage.getName();
           }

           if (mDataRecords == null)
           {
              mDataRecords = new ZCDataRecord[] {};
           }
       }

       ZCElement[] elementList = ZCElement.getElementForPageBySortOrder(mPageId);
       Timber.e("elementList: " + elementList);
       // Display field indexes are positions in the element list sorted by sort order.
       int[] displayFieldIndexList = mPage.getDisplayFieldIndex();

       ArrayList<ZCElement> elements = new ArrayList<>();
       ArrayList<String> labels = new ArrayList<>();

       for (int i = 0; i < displayFieldIndexList.length; i++)
       {
          // Indexes past the end are skipped, so the result can be shorter than the index list;
          // with 4 elements and indexes [0, 5, 2], only elements 0 and 2 are kept.
          ZCElement element = elementList.length <= displayFieldIndexList[i] ? null
                : elementList[displayFieldIndexList[i]];

          if (element != null)
          {
             element.load();
             elements.add(element);
             labels.add(element.getLabel());
          }
       }

       mDisplayElementIdList = elements.toArray(new ZCElement[elements.size()]);
       mDisplayElementLabelList = labels.toArray(new String[labels.size()]);
   }

   public void refresh()
   {
       loadData();
   }

   public void setOnDataChangedListener(DataChangedListener listener)
   {
   }

   public interface DataChangedListener
   {
   }

}
