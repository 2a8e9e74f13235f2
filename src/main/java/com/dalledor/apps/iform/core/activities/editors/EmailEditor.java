/*
 * Edits an email address as two text fields, one for the part before the '@' and one for the
 * domain, with an optional spinner of preset domains that copies its choice into the domain field.
 * An incoming String value is split at '@' to fill the fields, and on save the two parts are
 * joined back together. Typing, spinner touches and spinner selections each start the idle timeout
 * timer again. Saving goes through the base class done action or the keyboard Done action on the
 * first field.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;

public class EmailEditor extends EditorBase implements AdapterView.OnItemSelectedListener {

    private EditText _editEmailShortName, _editEmailDomain;

    //Options related
    private Spinner _domainSpinner;

    /**
     * Spinner labels: index 0 is a placeholder string and the option labels follow from index 1;
     * stays null when the element has no option list.
     */
    protected ArrayList<String> mOptionLabelList = null;
    String[] email;

    @Override
    protected int getLayoutResourceId() {
        return (R.layout.editor_email);
    }

    /**
     * Loads the element's option list, if any, and copies its labels after the placeholder, so
     * labels A and B give the list placeholder, A, B.
     */
    protected void initializeOptionList() {
        _element.initializeOptionList();
        ZCOptionList optionList = _element.getOptionList();
        mOptionLabelList = new ArrayList<String>();
        mOptionLabelList.add(getResources().getString(R.string.edit_email_spinner_default));

        if (optionList != null) {
            optionList.load();
            String[] labels = optionList.getLabelArray();
            for (int i = 0; i < labels.length; i++) {
                String label = labels[i];
                mOptionLabelList.add(label);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        _editEmailShortName = (EditText) findViewById(R.id.edit_email_short_name);
        _editEmailDomain = (EditText) findViewById(R.id.edit_email_domain_name);
        _domainSpinner = (Spinner) findViewById(R.id.edit_email_domain_selector);
        _domainSpinner.setOnItemSelectedListener(this);

        // Both text watchers only start the idle timeout timer again after each change; the text
        // itself is read at save time.
        _editEmailShortName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mIdleTimeoutTimer.startTimer();
            }
        });

        _editEmailDomain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mIdleTimeoutTimer.startTimer();
            }
        });

        _domainSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener opens the dropdown itself and returns true, consuming the touch so
                // the spinner's own touch handling does not run.
                _domainSpinner.performClick();
                mIdleTimeoutTimer.startTimer();
                return true;
            }
        });

        // An option list id of 0 leaves the spinner without an adapter and mOptionLabelList null,
        // so a loaded domain then goes straight into the text field.
        if (_element.getOptionListId() != 0) {
            initializeOptionList();
            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, mOptionLabelList);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _domainSpinner.setAdapter(adapter1);
        }
        if (_dataObject != null && _dataObject instanceof String) {

            email = ((String) _dataObject).split("\\@");
            if (email.length == 2) {
                _editEmailShortName.setText(email[0]);
                _editEmailDomain.setText(email[1]);
                setTheDomainToOptionList(email[1]);
            }
            else if (email.length == 2 && ((String) _dataObject).charAt(0) == '@') {
                _editEmailDomain.setText(email[0]);
                setTheDomainToOptionList(email[0]);
            }
            else if (email.length == 2 && ((String) _dataObject).charAt(((String) _dataObject).length() - 1) == '@')
                _editEmailShortName.setText(email[0]);
            else if (email.length == 1)
                _editEmailShortName.setText(email[0]);
        }

        _editEmailShortName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the local part field saves and closes directly, without going through
                // onSaveClick; other actions return false and are left to the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validate()) {
                        saveToDataObject();
                        finish();
                        _controller.saveObject(_dataObject, _element.getPrimaryKey());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void setTheDomainToOptionList(String domain) {

        ZLog.i("EmailEditor", "domain: " + domain + "\tmOptionLabelList: " + mOptionLabelList);
        // A domain found among the labels selects that spinner row, for example 'example.com' at
        // index 2 selects row 2; otherwise, including when no option list was loaded, the domain
        // is written to the text field.
        if (mOptionLabelList != null && mOptionLabelList.size() > 0 && domain != null && domain.length() > 0 && mOptionLabelList.contains(domain)) {
            _domainSpinner.setSelection(mOptionLabelList.indexOf(domain));
        }
        else {
            ZLog.i("EmailEditor", "FALSE");
            _editEmailDomain.setText(domain);
        }
    }

    @Override
    protected void saveToDataObject() {

        // Whitespace is removed from the local part before the emptiness check, so a local part
        // of only spaces clears the value.
        String parsedEmail = _editEmailShortName.getText().toString().replaceAll("\\s+", "");
        if (!parsedEmail.isEmpty()) {
            _dataObject = parsedEmail;

            if (!_editEmailDomain.getText().toString().isEmpty()) {
                _dataObject = _dataObject + "@" + _editEmailDomain.getText().toString();
            }
        }
        else {
            _dataObject = null;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long row) {
        // Position 0 is the placeholder, so picking it leaves the domain text unchanged.
        if (position != 0) {
            String domainString = parent.getItemAtPosition(position).toString();
            ZLog.i("EmailEditor", "onItemSelected: " + domainString);
            _editEmailDomain.setText(domainString);
        }
        else {
            ZLog.i("EmailEditor", "onItemSelected 0 pos");
        }
        mIdleTimeoutTimer.startTimer();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

}
