/*
 * Edits a form element's value, either by typing into an EditText that may carry an input mask, or
 * by picking one value from a searchable list of the values already stored for a named table
 * column. onLayoutInflated sets up the text field's keyboard type, length limit and initial text
 * from intent extras and element settings. It then sets textViewOrListView and, in list mode,
 * fills mOptionList from the database. That flag decides which layout is shown, whether the search
 * menu item appears, how onResume treats the soft keyboard and whether saveToDataObject reads the
 * text at all. List clicks write _dataObject directly, while typed text is converted only when
 * saveToDataObject runs.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class TextEditor extends MaskedEditor
        implements AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener
    {

    private EditText _editText;
    private TextView _editTextMask;
    private TextView _editDescription;
    private ImageView mAttachmentButton;

    protected ListView mPicklist;
    protected OptionListAdapter mPicklistAdapter;
    /**
     * Each row holds "label" and "key_value", both set to the same stored value string.
     */
    protected ArrayList<HashMap<String, Object>> mOptionList = null;
    protected SearchView mSearchView;

    /**
     * True when the editor shows the pick list, and hides the text field, for a table column.
     */
    private boolean textViewOrListView = false;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_text;
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.activity_searchable_element_editor_action;
    }

    @Override
    public EditText getTextWatcherEditText(MaskFormattingTextWatcher maskFormattingTextWatcher) {
        return _editText;
    }

    @Override
    protected String getValidationErrorMessage() {
        return getResources().getString(R.string.msg_invalid_masked_text);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Toggles a single selection. Clicking the row that matches the held value clears it, and any
     * other row becomes the value. Example: with _dataObject "A", clicking "A" gives null and
     * clicking "B" gives "B". The clicked row's key_value must not be null, because equals is
     * called on it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object keyValue = _dataObject;
        HashMap<String, Object> record = (HashMap<String, Object>) mPicklistAdapter.getItem(position);
        Object clickedKeyValue = record.get("key_value");
        if (clickedKeyValue.equals(keyValue)) {
            mPicklistAdapter.removeSelectedKeyValue(clickedKeyValue);
            _dataObject = null;
        } else {
            mPicklistAdapter.addSelectedKeyValue(clickedKeyValue);
            _dataObject = clickedKeyValue;
        }

        // Rebinds each visible row in place, passing its current child view, so the selection
        // marks redraw for the new value.
        int first = mPicklist.getFirstVisiblePosition();
        int last = mPicklist.getLastVisiblePosition();
        for (int i = first; i <= last ; i++) {
            View v = mPicklist.getChildAt(i - first);
            View view1 = mPicklistAdapter.getView(i, v, mPicklist);
        }
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        RelativeLayout textViewLayout = (RelativeLayout) findViewById(R.id.text_view);
        RelativeLayout listViewLayout = (RelativeLayout) findViewById(R.id.list_view);

        _editText = (EditText) findViewById(R.id.edit_text);
        _editTextMask = (TextView) findViewById(R.id.edit_text_mask);
        _editDescription = (TextView) findViewById(R.id.element_description);

        final Context context = this;

        mAttachmentButton = (ImageView)findViewById(R.id.iv_attachment);
        // The attachment button shows only when the element has a non-empty attachment link.
        // Tapping it starts the intent the controller builds for that element.
        if (null != _element.getAttachmentLink() && !_element.getAttachmentLink().isEmpty()) {
            mAttachmentButton.setVisibility(View.VISIBLE);
            mAttachmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = _controller.getAttachmentIntent(context, _element);
                    startActivity(intent);
                }
            });
        }

        _editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change counts as activity and restarts the idle timeout timer.
                mIdleTimeoutTimer.startTimer();
            }
        });


        // Runs after _editText is found, because getTextWatcherEditText hands that field to the
        // masking base class.
        super.onLayoutInflated(stub, inflated);

        boolean hideTyping = _element.shouldHideTyping();
        int inputType = InputType.TYPE_CLASS_TEXT;
        // A positive keyboard type on the element replaces the plain text input type.
        if ( _element.getKeyboardType()  > 0) {
            inputType = Util.getTextEditInputType(_element.getKeyboardType());
        }

        if (hideTyping) {
            // The password variation is chosen by the class bits. The number class gets the number
            // password variation, and every other class gets the text one.
            inputType = inputType | ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                    ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        final Intent i = getIntent();
        final Boolean multiline = i.getBooleanExtra("multiline", false);
        if(multiline) {
            _editText.setLines(10);

            // The multi-line flag is added only when the text class bit is set. Example: the
            // number class (2) has the text bit (1) clear, so it gets ten lines but no multi-line
            // flag.
            if((inputType & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT)
                inputType = inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        else {
            final Boolean numbers = i.getBooleanExtra("number", false);
            // When the "number" extra is set and the type lacks the number class bits, the type is
            // replaced by a signed decimal number type. The password variation is added again if
            // typing is hidden.
            if (numbers && (inputType & InputType.TYPE_CLASS_NUMBER) != InputType.TYPE_CLASS_NUMBER) {
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                if (hideTyping) {
                    inputType = inputType | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                }
            }
        }
        _editText.setInputType(inputType);

        //Max Len
        final int size = i.getIntExtra("size", -1);
        // A length limit applies only for a positive "size" extra, and it replaces any filters
        // already on the field.
        if(size > 0) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(size);
            _editText.setFilters(filterArray);
        }
        if (_maskFormattingTextWatcher != null) {
            _editText.addTextChangedListener(_maskFormattingTextWatcher);
        }

        if (_dataObject != null) {
            if (_dataObject instanceof String) {
                _editText.setText(_dataObject.toString());
            } else if (_dataObject instanceof Number) {
                // Numbers are shown without grouping or trailing zeros, with up to 13 decimals.
                // Examples: 12.50 shows as "12.5" and 3.0 shows as "3".
                DecimalFormat decimalFormat = new DecimalFormat("0.#############");
                _editText.setText(decimalFormat.format(_dataObject));
            }
        }

        Context appContext = EMApplication.getInstance().getApplicationContext();
        Boolean prefNumbersWithJSEngine  = appContext.getResources().getBoolean(R.bool.prefs_number_element_js);
        // When the resource flag says numbers go through the JS engine, a starting text of "NaN"
        // is cleared so the field opens empty.
        if(prefNumbersWithJSEngine && _editText.getText().toString().equals("NaN")) {
            _editText.getText().clear();
        }

        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }

        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key saves only when validate() passes, but the event is consumed either
                // way. Other actions return false and get the default handling.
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

        String tableName = getIntent().getStringExtra("tableName");
        String columnName = getIntent().getStringExtra("columnName");
        String referenceId = getIntent().getStringExtra("referenceId");

        // List mode is off when the table or column name is missing or empty. It is on when
        // referenceId is missing or empty. With a referenceId, it is off only for "DISABLE_LIST"
        // and on for anything else.
        if ((tableName == null) || (columnName == null) || tableName.equals("") || columnName.equals("")) {
            textViewOrListView = false;
        } else if (referenceId == null || referenceId.equals("")) {
            textViewOrListView = true;
        } else if (referenceId.equals("DISABLE_LIST")) {
            textViewOrListView = false;
        } else {
            textViewOrListView = true;
        }

        if (textViewOrListView) {
            textViewLayout.setVisibility(View.GONE);
            listViewLayout.setVisibility(View.VISIBLE);

            long elementId = ZCElement.getElementIdFromElementName(columnName, ZCPage.getPageIdFromPageName(tableName));
            mOptionList = new ArrayList<HashMap<String, Object>>();
            // Values are read straight from the ZCDataField rows of the resolved element id. The
            // cursor is closed in the finally block even if reading throws.
            Cursor dataFields = EMApplication.getDatabase().rawQuery("SELECT VALUE_TXT FROM ZCDataField WHERE ELEMENT_ID=?",
                    new String[]{Long.toString(elementId)});
            try {
                if ( dataFields.moveToFirst() ) {
                    do {
                        String value = dataFields.getString(0);
                        HashMap<String, Object> record = new HashMap<String, Object>();
                        record.put("label", value);
                        record.put("key_value", value);
                        mOptionList.add(record);
                    } while (dataFields.moveToNext());
                }
            }
            finally {
                if (dataFields != null) {
                    dataFields.close();
                }
            }

            mPicklist = (ListView) findViewById(R.id.picklist);
            mPicklistAdapter = new OptionListAdapter(this, mOptionList);
            // The adapter is set to single selection, cleared, and then marked with the current
            // value if there is one.
            mPicklistAdapter.setIsSingleSelect(true);
            mPicklistAdapter.resetSelectedKeyValue();
            Object keyValue = _dataObject;
            if(keyValue != null) {
                mPicklistAdapter.addSelectedKeyValue(keyValue);
            }
            mPicklist.setAdapter(mPicklistAdapter);
            mPicklist.setOnItemClickListener(this);
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        HashMap<Integer, Integer> drawableResourceIds = new HashMap<>();
        drawableResourceIds.put(R.id.activity_searchable_element_editor_action_search, R.drawable.action_bar_search);
        Util.prepareActionBarMenuItems(this, menu, drawableResourceIds);

        // The search item starts hidden and is shown only in list mode. mSearchView is assigned
        // below, before the collapse listener can run.
        MenuItem searchMenuItem = menu.findItem(R.id.activity_searchable_element_editor_action_search).setVisible(false);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        mSearchView = (SearchView)searchMenuItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        if (textViewOrListView) {
            searchMenuItem.setVisible(true);
        }
        int textColorTop = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
        // Restyles the search field through reflection. It sets the company's top text colour, a
        // three-space hint whose middle character is a tinted search icon, and a tinted close
        // icon. Any failure is logged and the default look stays.
        try {
            EditText et = (EditText) mSearchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
            et.setTextColor(textColorTop);
            Class<?> clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
            SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
            Drawable searchIcon = getResources().getDrawable(R.drawable.action_bar_search).mutate();;
            searchIcon.setColorFilter(textColorTop , PorterDuff.Mode.MULTIPLY);
            Method method = clazz.getMethod("getTextSize"); // textSize = pixel
            // The icon is 1.25 times the field's text size in pixels. Example: a 16 px text size
            // gives a 20 px square icon.
            int textSize = (int) (1.25 * (Float)method.invoke(et));
            searchIcon.setBounds(0, 0, textSize, textSize);
            stopHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            method = clazz.getMethod("setHint", CharSequence.class);
            method.invoke(et,stopHint);
            {
                Field viewField = SearchView.class.getDeclaredField("mCloseButton");
                viewField.setAccessible(true);
                ImageView closeBtn = (ImageView) viewField.get(mSearchView);
                Drawable closeIcon = getResources().getDrawable(R.drawable.action_bar_search_view_cancel).mutate();
                closeIcon.setColorFilter(textColorTop , PorterDuff.Mode.SRC_IN);
                closeBtn.setImageDrawable(closeIcon);
            }
        } catch (Exception e) {
            ZLog.d("Morgan", "Failed to customize search view: " + e.getMessage());
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Filters the pick list by the new text and redraws it.
        mPicklistAdapter.setQueryString(newText);
        mPicklistAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Submitting only clears focus, because the list is already filtered on each change.
        mSearchView.clearFocus();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // List mode keeps the soft keyboard hidden. Text mode forces it to show and puts the
        // cursor after the last character.
        if (textViewOrListView) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);
            _editText.setSelection(_editText.getText().length());
        }
    }

    @Override
    protected void saveToDataObject() {
        // In number text mode, the text is parsed as a Double. Text that does not parse becomes
        // "", and empty text is stored as the empty string. Example: "12.5" gives 12.5, and "1,2"
        // gives "". In list mode, _dataObject is left as the clicks set it.
        final Boolean numbers = getIntent().getBooleanExtra("number", false);
        if (numbers && !textViewOrListView) {
            if (_editText!=null && _editText.length() != 0) {
                try {
                    _dataObject = Double.valueOf(_editText.getText().toString());
                } catch (NumberFormatException nex) {
                    _dataObject = "";
                }
            } else {
                _dataObject = _editText.getText().toString();
            }
        } else {
            if (!textViewOrListView) {
                _dataObject = _editText.getText().toString();
            }
        }
    }

    /**
     * Fills the mask view with a transparent copy of the typed text followed by the hint in the
     * mask colour. The invisible copy takes the same width as the typed text, so the coloured hint
     * starts right after it. Example: typed "12" with hint "/34" shows only "/34", placed after
     * the width of "12".
     */
    @Override
    public void updateHintMask(MaskFormattingTextWatcher maskFormattingTextWatcher, String editText, String hintIndicator) {
        Spannable sb = new SpannableString(editText);

        ForegroundColorSpan tp = new ForegroundColorSpan(Color.TRANSPARENT);

        sb.setSpan(tp, 0, sb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        _editTextMask.setText(sb);

        Spannable hint = new SpannableString(hintIndicator);
        ForegroundColorSpan fcsBlue = new ForegroundColorSpan(getResources().getColor(R.color.widget_mask_hint));
        hint.setSpan(fcsBlue, 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        _editTextMask.append(hint);
    }
}
