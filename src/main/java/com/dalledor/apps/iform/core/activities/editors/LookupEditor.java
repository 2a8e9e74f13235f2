/*
 * An Android activity that lets the user pick one record from another page's data as the value of
 * a lookup element. onCreate reads the element, its current value and the page controller from
 * PageEditController's static editing info. It finds the looked-up page, keeps the page elements
 * named in the element's column list, and builds a LookupQuery. A LookupViewModel turns that query
 * into a paged list for a LookupRecyclerAdapter, and search text updates the query and resubmits
 * it. Tapping a row, or confirming in the detail dialog opened by the eye icon, turns the record
 * into a JsonObject and saves it through the controller.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.dalledor.apps.iform.core.LookupHelper;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity;
import com.dalledor.apps.iform.core.adapters.LookupRecyclerAdapter;
import com.dalledor.apps.iform.core.data.ZCDaoImpl;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.datasource.LookupQuery;
import com.dalledor.apps.iform.core.dialogFragments.LookupDialogFragment;
import com.dalledor.apps.iform.core.interfaces.LookupRecordClickListener;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.viewmodels.LookupViewModel;
import com.dalledor.apps.iform.core.viewmodels.LookupViewModelFactory;
import com.dalledor.apps.iform.core.widget.PageEditController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LookupEditor extends IdleTimeoutActivity implements LookupDialogFragment.LookupDialogCallback, SearchView.OnQueryTextListener {
    /**
     * Current saved value of the element. It is compared with freshly built objects to detect a
     * repeat selection, and set to null when the user deselects.
     */
    private Object mDataObject;
    private ZCElement mElement;
    /**
     * Elements of the looked-up page that are named in the element's column list, kept in the
     * page's sort order.
     */
    private List<ZCElement> mDisplayElements;
    private PageEditController mPageEditController;

    private LookupQuery mLookupQuery;
    private LookupHelper mLookupHelper;

    /**
     * Created in initializeRecyclerView during onCreate; the search callbacks depend on it already
     * existing.
     */
    private LookupViewModel mLookupViewModel;

    private RecyclerView mRecyclerView;

    /**
     * Helper method to build JsonObject from given data record.
     * The server record id gets stored in "server_record_id" property, and the column values in the properties.
     * @param dataRecord Data record to convert
     * @param elements  List of elements selected for the lookup
     * @param displayValueOnly whether to use element labels instead of element names as property names
     * @return Returns a json object
     */
    private JsonObject createJsonObjectFromDataRecord(ZCDataRecord dataRecord, List<ZCElement> elements, boolean displayValueOnly) {
        JsonObject jo = new JsonObject();
        if(dataRecord != null) {
            // Added before the column properties, so a non-null record always carries its server
            // id even when elements is empty.
            jo.addProperty("server_record_id", dataRecord.getServerId());

            for (ZCElement e : elements) {
                String propName = displayValueOnly ? e.getLabel() : e.getName();
                // Fields are looked up by the element's primary key, so the returned name or label
                // only affects the property key.
                ZCDataField dataField = dataRecord.getDataField(e.getPrimaryKey());
                if (dataField != null) {
                    dataField.load();
                    // Stores the element's formatted display text rather than the raw field value.
                    // For example, an element named "city" with label "City" yields key "City"
                    // when displayValueOnly is true and "city" otherwise.
                    jo.addProperty(propName, e.getDisplayData(dataField.getValue(), e.shouldHideTyping(), e.getDynamicAttributesMap()));
                } else {
                    // Missing fields still get an explicit null property, so every element
                    // produces a key; a null record yields an empty object.
                    jo.add(propName, JsonNull.INSTANCE);
                }
            }
        }
        return jo;
    }

    private LookupRecyclerAdapter getAdapter() {
        return (LookupRecyclerAdapter) mRecyclerView.getAdapter();
    }

    private ProgressBar getProgressBar() {
        return findViewById(R.id.pg_lookup_editor);
    }

    /**
     * readOnly is captured here once and later decides, in saveSelection, whether row taps save
     * anything.
     */
    private void initializeRecyclerView(final LookupQuery query, final List<Long> elementIds, final boolean readOnly) {
        mRecyclerView = findViewById(R.id.rv_lookup);

        //Get Screen Size
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        // Only the screen width in pixels is used, and it is passed to the adapter.
        display.getMetrics(outMetrics);

        // Both checks compare only primary keys, so DiffUtil treats a record whose field values
        // changed but whose key is the same as unchanged.
        DiffUtil.ItemCallback<ZCDataRecord> diffCallback = new DiffUtil.ItemCallback<ZCDataRecord>() {
            @Override
            public boolean areItemsTheSame(@NonNull ZCDataRecord oldItem, @NonNull ZCDataRecord newItem) {
                return oldItem.getPrimaryKey() == newItem.getPrimaryKey();
            }

            @Override
            public boolean areContentsTheSame(@NonNull ZCDataRecord oldItem, @NonNull ZCDataRecord newItem) {
                return oldItem.getPrimaryKey() == newItem.getPrimaryKey();
            }
        };

        final LookupRecyclerAdapter adapter = new LookupRecyclerAdapter(diffCallback, mDisplayElements, mDataObject, outMetrics.widthPixels, new LookupRecordClickListener() {
            @Override
            public void onEyeClick(ZCDataRecord dataRecord, int position) {
                // Labels are used as keys here because the dialog shows the columns to the user.
                JsonObject jo = createJsonObjectFromDataRecord(dataRecord, mDisplayElements, true);
                boolean isSelected = false;
                if(dataRecord != null && mDataObject != null && mDataObject instanceof JsonObject) {
                    // Compares only the server ids, so a record counts as selected even when its
                    // column values differ from the saved object. A null record is skipped, since
                    // its object has no "server_record_id" property.
                    isSelected = jo.get("server_record_id").getAsLong() == ((JsonObject) mDataObject).get("server_record_id").getAsLong();
                }
                // The id is stripped before serialising so the dialog shows only columns; the
                // record is identified separately by its local primary key in extra_record_id.
                jo.remove("server_record_id");

                if(dataRecord != null) {
                    LookupDialogFragment fragment = new LookupDialogFragment();
                    Bundle arguments = new Bundle();
                    GsonBuilder builder = new GsonBuilder();
                    // Keeps null columns in the JSON so the dialog still receives a key for each
                    // element.
                    builder.serializeNulls();
                    Gson gson = builder.create();
                    arguments.putString("extra_object", gson.toJson(jo));
                    arguments.putLong("extra_record_id", dataRecord.getPrimaryKey());
                    arguments.putBoolean("extra_read_only", mLookupHelper.isReadOnly(mElement.getDynamicAttributesMap()));

                    // Handed back through onLookupSelection so a deselection can clear the
                    // highlight on the same row.
                    arguments.putInt("extra_position", position);
                    arguments.putBoolean("extra_is_selected", isSelected);
                    fragment.setArguments(arguments);
                    fragment.show(getSupportFragmentManager(), "lookup_dialog_fragment");
                }
            }

            @Override
            public void onRecordClick(ZCDataRecord dataRecord, int position) {
               saveSelection(dataRecord, position, mDisplayElements, readOnly);
            }
        }, new LookupRecyclerAdapter.ListChangeListener() {
            @Override
            public void onListChanged() {
                // Hides the spinner that the search callbacks show once the adapter reports new
                // list contents.
                getProgressBar().setVisibility(View.INVISIBLE);
            }
        });

        LookupViewModelFactory factory = new LookupViewModelFactory(query, elementIds);
        // ViewModelProviders scopes the model to this activity. The factory is only used when no
        // instance exists yet, so a recreated activity keeps the earlier model and its query.
        mLookupViewModel = ViewModelProviders.of(this, factory).get(LookupViewModel.class);
        mLookupViewModel.getRecordsPagedList().observe(this, new Observer<PagedList<ZCDataRecord>>() {
            @Override
            public void onChanged(PagedList<ZCDataRecord> zcDataRecordPagedList) {
                adapter.submitList(zcDataRecordPagedList);
            }
        });

        //init adapter on recyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * On an informative page nothing is saved and the activity stays open. Otherwise the value is
     * stored under the element's primary key and the editor closes.
     */
    private void save(Object dataObject) {
        if(!mPageEditController.getPage().isInformative()) {
            mPageEditController.saveObject(dataObject, mElement.getPrimaryKey());
            finish();
        }
    }

    private void saveSelection(ZCDataRecord dataRecord, int position, List<ZCElement> elements, boolean readOnly) {
        if(!readOnly) {
            JsonObject jo = createJsonObjectFromDataRecord(dataRecord, elements, false);
            // JsonObject equality compares every property, so this is a repeat selection only if
            // the server id and all display values match the saved value. In that case the tap
            // toggles the selection off instead of saving.
            if(!jo.equals(mDataObject)) {
                save(jo);
            } else {
                mDataObject = null;
                // After this, the done action saves null, clearing the element's value.
                getAdapter().clearSelection(position);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_lookup);

        mLookupHelper = new LookupHelper(ZCFormula.getInstance(), new ZCDaoImpl());

        // Assumes the static editing info holds the element being edited; mElement is dereferenced
        // right below.
        PageEditController.EditingInfo info = PageEditController.getEditingInfo();
        mElement = info.element;
        mDataObject = info.dataObject;
        mPageEditController = info.controller;

        Toolbar toolbar = findViewById(R.id.toolbar);
        Util.setToolBar(this, toolbar);
        Util.prepareSupportActionBar(this, mElement.getLabel(), true);

        // The element's search setting names the page to look up; its elements come back in sort
        // order.
        long pageId = ZCPage.getPageIdFromPageName(mElement.getSmartTblSearch());
        ZCElement[] pageElements = ZCElement.getElementForPageBySortOrder(pageId);

        mDisplayElements = new ArrayList<>();
        List<Long> elementIdList = new ArrayList<>();
        List<String> elementNames = new ArrayList<>();
        // Maps every page element id to its name in sort order, while elementNames and
        // elementIdList hold only the selected columns.
        Map<Long, String> elementMap = new LinkedHashMap<>(pageElements.length);
        // The column setting is a JSON array of element names, and each entry is read with
        // getAsString.
        JsonArray jsonArray = new Gson().fromJson(mElement.getSmartTblSearchCol(), JsonArray.class);
        for (ZCElement e : pageElements) {
            e.load();
            elementMap.put(e.getPrimaryKey(), e.getName());
            // The outer loop fixes the order, so columns follow page sort order, not array order.
            // For array ["b","a"] and page order a, b, the display order is a, b. An element is
            // added once per matching entry, so a name listed twice appears twice.
            for(JsonElement je : jsonArray) {
               if(je.getAsString().equals(e.getName())) {
                   mDisplayElements.add(e);
                   elementNames.add(e.getName());
                   elementIdList.add(e.getPrimaryKey());
               }
            }
        }
        mLookupQuery = mLookupHelper.buildLookupQuery(mElement.getPrimaryKey(), elementMap, elementNames, pageId, mElement.getDynamicAttributesMap());
        // Read-only is decided once from the element's dynamic attributes and then passed to the
        // adapter's click handling.
        initializeRecyclerView(mLookupQuery, elementIdList, mLookupHelper.isReadOnly(mElement.getDynamicAttributesMap()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_element_editor_search_only, menu);

        MenuItem menuItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) menuItem.getActionView();
        // Stops the keyboard from taking over the whole screen, for example in landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        // The platform close button is found by resource name. Its listener empties the query,
        // which runs onQueryTextChange and resets the search to null.
        ImageView closeButton = searchView .findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery("", true);
            }
        });

        searchView.setOnQueryTextListener(this);
        // Shows the search field expanded but unfocused, so the keyboard does not open when the
        // screen appears.
        searchView.setIconified(false);
        searchView.clearFocus();
        return true;
    }

    @Override
    public void onLookupSelection(ZCDataRecord dataRecord, int position) {
        // Read-only is recomputed here from the dynamic attributes rather than taken from the
        // value captured at initialisation.
        saveSelection(dataRecord, position, mDisplayElements, mLookupHelper.isReadOnly(mElement.getDynamicAttributesMap()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.search) {
            SearchView searchView = (SearchView) item.getActionView();
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();

            return true;
        } else if (item.getItemId() == R.id.activity_element_editor_action_done) {
            // Saves whatever mDataObject holds, which may be the original value or null after a
            // deselection. It then falls through to the superclass instead of returning true.
            save(mDataObject);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Maps menu item ids to their action bar icons, which Util applies to the menu.
        HashMap<Integer, Integer> menuItemDrawables = new HashMap<>();
        menuItemDrawables.put(R.id.search, R.drawable.action_bar_search);
        menuItemDrawables.put(R.id.activity_element_editor_action_done, R.drawable.action_bar_tick);

        Util.prepareActionBarMenuItems(this, menu, menuItemDrawables);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        getProgressBar().setVisibility(View.VISIBLE);
        // Empty text clears the search string instead of searching for an empty string.
        if(query.length() == 0) {
            mLookupQuery.setSearchString(null);
        } else {
            mLookupQuery.setSearchString(query);
        }
        // The view model receives the updated query, and the list it then emits is passed to the
        // adapter. The adapter's list-change listener hides the progress bar again.
        mLookupViewModel.updateData(mLookupQuery);
        mLookupViewModel.getRecordsPagedList().observe(this, new Observer<PagedList<ZCDataRecord>>() {
            @Override
            public void onChanged(PagedList<ZCDataRecord> zcDataRecords) {
                getAdapter().submitList(zcDataRecords);
            }
        });
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        getProgressBar().setVisibility(View.VISIBLE);
        //Get new Search Result, and set the result in the current Adapter.
        mLookupQuery.setSearchString(query);
        mLookupViewModel.updateData(mLookupQuery);
        mLookupViewModel.getRecordsPagedList().observe(this, new Observer<PagedList<ZCDataRecord>>() {
            @Override
            public void onChanged(PagedList<ZCDataRecord> zcDataRecords) {
                getAdapter().submitList(zcDataRecords);
            }
        });
        return true;
    }
}
