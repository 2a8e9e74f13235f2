/*
 * Base activity for single-field editors: it takes the element, its current value and the owning
 * controller from the static editing info, inflates the subclass layout into a stub and runs the
 * shared save flow. Subclasses supply the layout, fill their views from _dataObject in
 * onLayoutInflated, and write the edited value back into _dataObject in saveToDataObject. Saving
 * runs validate, then saveToDataObject, then hands the value and the element's primary key to the
 * controller and finishes.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.widget.Toolbar;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCTypes;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.widget.PageEditController;

import java.util.HashMap;

public abstract class EditorBase extends IdleTimeoutActivity implements ViewStub.OnInflateListener {

    protected ZCElement _element;
    protected ViewStub _viewStub;
    protected PageEditController _controller;
    /**
     * Value under edit: subclasses read it when their layout inflates, and saveToDataObject
     * overwrites it before it is passed to the controller.
     */
    protected Object _dataObject;
    protected String elementDescription;
    protected Toolbar mToolbar;
    /**
     * Whether the edited record already exists on the server; read only by onSaveClick to track
     * media changes.
     */
    private boolean isAssigned;

    protected abstract int getLayoutResourceId();

    protected abstract void onLayoutInflated(ViewStub stub, View inflated);

    protected abstract void saveToDataObject();

    /**
     * To be overridden by subclasses if they want to do additional validation
     * of the input.
     */
    protected boolean validate() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_base);

        // Description is passed in through the intent, if present.
        Intent i = getIntent();
        this.elementDescription = i.getStringExtra("description");

        PageEditController.EditingInfo e = PageEditController.getEditingInfo();
        _element = e.element;
        _dataObject = e.dataObject;
        _controller = e.controller;

        try {
            // Any failure here, including a missing controller or record, is printed and leaves
            // isAssigned false.
            isAssigned = _controller.getDataRecord().getServerId() > 0;

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        _viewStub = (ViewStub) findViewById(R.id.editor_stub);
        // Without an element or a stub there is nothing to edit, so the activity finishes at once.
        if (_element != null && _viewStub != null) {
            _viewStub.setLayoutResource(getLayoutResourceId());
            // The listener must be set before inflate, since inflate calls onInflate synchronously
            // and that call is what runs the subclass's onLayoutInflated.
            _viewStub.setOnInflateListener(this);
            View view = _viewStub.inflate();
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            Util.setToolBar(this, mToolbar);
            Util.prepareSupportActionBar(this, _element.getLabel(), true);
            Util.prepareViewBackground(this, view);
        }
        else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenuResourceId(), menu);
        return true;
    }

    protected int getMenuResourceId() {
        return R.menu.activity_element_editor_action;
    }

    @Override
    public void onInflate(ViewStub stub, View inflated) {
        onLayoutInflated(stub, inflated);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        else if (itemId == R.id.activity_element_editor_action_done) {
            onSaveClick(null);
        }
        // Every item is reported as handled, including ones this method ignores.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HashMap<Integer, Integer> drawableMap = new HashMap<>();
        drawableMap.put(R.id.activity_element_editor_action_done, R.drawable.action_bar_tick);
        Util.prepareActionBarMenuItems(this, menu, drawableMap);
        return true;
    }

    public void onSaveClick(View view) {
        if (ZCTypes.mediaTypes.contains(_element.getDataType())) {
            // The primary key is recorded before validation runs, so it stays recorded even if
            // validate then rejects the input.
            if (isAssigned) {
                _controller.assignedMediaChanges.add(_element.getPrimaryKey());
            }
        }

        // When validate returns false nothing is saved and the activity stays open.
        if (validate()) {
            //user updated a value, need to save
            saveToDataObject();
            _controller.saveObject(_dataObject, _element.getPrimaryKey());
            finish();
        }
    }

}
