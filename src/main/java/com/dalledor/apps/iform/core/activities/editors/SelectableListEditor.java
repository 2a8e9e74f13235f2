/*
 * Lets the user choose one or more values for a form element from a searchable list and passes the
 * result back to the page's edit controller. onCreate reads the "select_type" extra and the shared
 * editing info, fills mDataList with option list items, users or lookup values, then builds the
 * adapter and marks the values already held in mDataObject as selected. The adapter reports each
 * change through itemsSelected, which rewrites mDataObject. For single-choice types it also saves
 * and closes at once, unless the element turns that off. The Done action saves whatever
 * mDataObject holds, and search text goes straight to the adapter's filter.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity;
import com.dalledor.apps.iform.core.adapters.SelectableListAdapter;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCOptionListItem;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.interfaces.SelectedItemsListener;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.widget.PageEditController;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectableListEditor extends IdleTimeoutActivity
        implements SelectedItemsListener,
        SearchView.OnQueryTextListener
    {

    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;
    /**
     * One of "assign_to", "picklist", "multiselect" or "lookup", read from the intent. Any other
     * value matches no branch in onCreate, setCurrentSelections or itemsSelected.
     */
    private String mSelectType;
    private SelectableListAdapter mAdapter;
    private ArrayList<Object> mDataList;
    /**
     * Value being edited. setCurrentSelections reads it as a Long for assign_to, as a String key
     * for picklist and lookup, and as a HashMap whose keys are the chosen option keys for
     * multiselect. Null means nothing is chosen.
     */
    private Object mDataObject;
    /**
     * True only when the element's first reference id equals "DISABLE_PICKLIST_CLOSE". Single
     * picks then update mDataObject without saving or closing, so saving is left to the Done
     * action.
     */
    private boolean mDisablePickListClose = false;

    private ZCElement mElement;
    private PageEditController mPageEditController;

    /**
     * Turns the stored value into the string keys the adapter should show as preselected. Its
     * numbering of select types (0 multiselect, 1 picklist, 2 lookup, 3 assign_to) is its own and
     * does not match the one in itemsSelected. A null value, or a value of a different Java type
     * than its select type expects, gives no preselection. Example: multiselect with the map
     * {A=true, B=true} yields ["A", "B"], and assign_to with 42L yields ["42"].
     */
    private void setCurrentSelections (Object object, String selectType)
        {
        ArrayList<String> result = new ArrayList<>();
        if (object != null) 
            {
            int selectListType = -1;
            switch (selectType) 
                {
                case "assign_to":  selectListType = 3; break;
                case "picklist":   selectListType = 1; break;
                case "multiselect": selectListType = 0; break;
                case "lookup":     selectListType = 2; break;
                }

            switch (selectListType)
                {
                case -1:
                    break;
                case 0:
                    {
                    if (object instanceof HashMap) 
                        {
                        HashMap map = (HashMap)object;
                        result = new ArrayList<>(map.size());
                        result.addAll(map.keySet());
                        }
                    }
                    break;
                case 1:
                    // fall through
                case 2:
                    {
                    if (object instanceof String) 
                        {
                        result.add(object.toString());
                        }
                    }
                    break;
                case 3:
                    {
                    if (object instanceof Long) 
                        {
                        result.add(String.valueOf(object));
                        }
                    }
                    break;
                }
            // The adapter is only told when at least one key was found, so an empty result leaves
            // its selection as it was built.
            if (result.size() > 0) 
                {
                mAdapter.setInitialSelectionList (result, mSelectType, mElement.getOptionListId());
                }
            }
    }

    /**
     * Called by the adapter with the current selection. For single-choice types only valueAt(0)
     * counts. The casts assume the adapter holds ZCUser, ZCOptionListItem or String objects for
     * assign_to, picklist and lookup respectively. Multiselect never saves here and waits for the
     * Done action.
     */
    @Override
    public void itemsSelected(SparseArray selectedItems)
        {
        int selectType = -1;
        switch (mSelectType) 
            {
            case "assign_to":  selectType = 0; break;
            case "picklist":   selectType = 1; break;
            case "multiselect": selectType = 2; break;
            case "lookup":     selectType = 3; break;
            }
        switch (selectType)
            {
            case -1:
                break;
            case 0:
                {
                ZCUser selectedAssignTo = null;
                // An empty selection sets mDataObject to null, so a later Done saves null.
                if (selectedItems.size() > 0) 
                    {
                    selectedAssignTo = (ZCUser)selectedItems.valueAt(0);
                    }
                if (selectedAssignTo != null) 
                    {
                    mDataObject = selectedAssignTo.getPrimaryKey();
                    if (!mDisablePickListClose) 
                        {
                        mPageEditController.saveObject(mDataObject, mElement.getPrimaryKey());
                        finish();
                        }
                    }
                else 
                    {
                    mDataObject = null;
                    }
                }
                break;
            case 1:
                {
                ZCOptionListItem selectedOptionListItem = null;
                if (selectedItems.size() > 0) 
                    {
                    selectedOptionListItem = (ZCOptionListItem)selectedItems.valueAt(0);
                    }
                if (selectedOptionListItem != null) 
                    {
                    mDataObject = selectedOptionListItem.getKeyValue();
                    if (!mDisablePickListClose) 
                        {
                        mPageEditController.saveObject(mDataObject, mElement.getPrimaryKey());
                        finish();
                        }
                    }
                else 
                    {
                    mDataObject = null;
                    }
                }
                break;
            case 2:
                {
                // The map is rebuilt from scratch on every call, so deselected keys drop out.
                // Example: items keyed "x" and "y" give {x=TRUE, y=TRUE}, the same shape that
                // setCurrentSelections reads back.
                HashMap map = new HashMap();
                for (int i = 0; i < selectedItems.size(); i++)
                    {
                    ZCOptionListItem selectedOptionListItem = (ZCOptionListItem)selectedItems.valueAt(i);
                    map.put (selectedOptionListItem.getKeyValue(), Boolean.TRUE);
                    }
                mDataObject = map;
                }
                break;
            case 3:
                {
                String selectedKeyValue = null;
                if (selectedItems.size() > 0) 
                    {
                    selectedKeyValue = (String)selectedItems.valueAt(0);
                    }
                if (selectedKeyValue != null) 
                    {
                    mDataObject = selectedKeyValue;
                    if (!mDisablePickListClose) 
                        {
                        mPageEditController.saveObject(mDataObject, mElement.getPrimaryKey());
                        finish();
                        }
                    }
                else 
                    {
                    mDataObject = null;
                    }
                }
                break;
            }
        // Any change to the selection counts as activity and restarts the idle timeout timer.
        mIdleTimeoutTimer.startTimer();
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_selectable_list);

        Intent intent = getIntent();
        String description = intent.getStringExtra("description");
        mSelectType = intent.getStringExtra("select_type");

        // The element, the current value and the controller all come from static editing info, not
        // from the intent, so it must be set before this activity starts.
        PageEditController.EditingInfo ei = PageEditController.getEditingInfo();
        mElement = ei.element;
        if (mElement.getReferenceId1() != null) 
            {
            // The close-disabled mode is turned on only by this exact reference id string. A null
            // reference id leaves it false.
            mDisablePickListClose = mElement.getReferenceId1().equals("DISABLE_PICKLIST_CLOSE");
            }
        mDataObject = ei.dataObject;
        mPageEditController = ei.controller;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        Util.setToolBar(this, mToolbar);
        Util.prepareSupportActionBar(this, mElement.getLabel(), true);

        // For options, the list is loaded only when getLoaded() returns null. Each item goes into
        // mDataList as a copy made by copyOptionListItem.
        if (mSelectType.equals("multiselect") || mSelectType.equals("picklist")) 
            {
            // populate with options
            mElement.initializeOptionList();
            ZCOptionList optionList = mElement.getOptionList();
            if (optionList.getLoaded() == null) 
                {
                // initialize
                optionList.load();
                }
            mDataList = new ArrayList<>(optionList.getOptionListItemsArray().size());
            for (ZCOptionListItem item : optionList.getOptionListItemsArray()) 
                {
                mDataList.add(item.copyOptionListItem(item));
                }
            }
        else if (mSelectType.equals("assign_to")) 
            {
            // populate with users
            mDataList = new ArrayList<>();
            mElement.loadActionOptionList();
            for (ZCUser user : mElement.getActionOptionList()) 
                {
                // Each user is rebuilt from its primary key and loaded again, instead of reusing
                // the object held in the action option list.
                ZCUser newUser = new ZCUser (user.getPrimaryKey());
                newUser.load();
                mDataList.add(newUser);
                }
            }
        else if (mSelectType.equals("lookup"))
            {
            // For lookups, the intent's table and column names are resolved to a page id and then
            // an element id. The stored field values of that element become the list.
            String tableName = intent.getStringExtra("tableName");
            String columnName = intent.getStringExtra("columnName");
            long elementId = ZCElement.getElementIdFromElementName(columnName, ZCPage.getPageIdFromPageName(tableName));
            mDataList = ZCDataField.getValuesForLookupRecords(elementId);
            }

        // The adapter must exist before setCurrentSelections runs, because that method writes the
        // initial selection into it.
        mAdapter = new SelectableListAdapter (this, mDataList, mSelectType);
        setCurrentSelections(mDataObject, mSelectType);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_list_select);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        DividerItemDecoration divider = new DividerItemDecoration(this,
                ((LinearLayoutManager) layoutManager).getOrientation());
        mRecyclerView.addItemDecoration(divider);
        }

    @Override public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_element_editor_action_with_search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        // setIconified(false) opens the search field at once, and clearFocus keeps it from taking
        // focus when the menu is built.
        SearchView searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setIconified(false);
        searchView.clearFocus();

        return true;
        }
    
    @Override public boolean onOptionsItemSelected(MenuItem item)
        {
        if (item.getItemId() == android.R.id.home) 
            {
            // The Up arrow acts like Back, so it leaves without saving.
            onBackPressed();
            return true;
            }
        else if (item.getItemId() == R.id.activity_element_editor_action_done) 
            {
            // Saves mDataObject as it stands. For multiselect, and when closing on pick is
            // disabled, this is the only path that saves.
            mPageEditController.saveObject(mDataObject, mElement.getPrimaryKey());
            finish();
            return true;
            }
        if (item.getItemId() == R.id.search)
            {
            final SearchView searchView = (SearchView)item.getActionView();

            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
            return true;
            }

        return super.onOptionsItemSelected(item);
        }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
        {
        // Maps each menu item id to the drawable that Util applies to that item.
        HashMap<Integer,Integer> drawableResourceIds = new HashMap<>();
        drawableResourceIds.put( R.id.activity_element_editor_action_done,R.drawable.action_bar_tick);
        drawableResourceIds.put( R.id.search,R.drawable.action_bar_search);
        Util.prepareActionBarMenuItems(this, menu, drawableResourceIds);

        return true;
        }

    @Override public boolean onQueryTextChange(String newText)
        {
        // Filtering runs on every keystroke. Submitting the query applies the same filter again.
        mAdapter.filter(newText);
        return true;
        }

    @Override public boolean onQueryTextSubmit(String query)
        {
        mAdapter.filter(query);
        return true;
        }
    }
