/*
 * Edits a postal code as two text fields, a main code and an optional add-on, and each field can
 * get its own mask formatter. The mask extra and the stored value are both split at the first
 * hyphen into a main part and an add-on part, and saving joins the two fields back with a hyphen.
 * The mask formatters call back into updateHintMask to draw a hint behind each field. validate
 * checks both parts, and any edit in either field restarts the idle timer.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ZipCodeEditor extends MaskedEditor
{
    private EditText	_editZipCode;
    private EditText	_editAddonCode;
	private TextView	_editZipCodeMask;
	private TextView    _editAddonCodeMask;
    private TextView	_editDescription;
    /**
     * Formatter for the add-on field. It stays null when the mask has no hyphen, which leaves the
     * add-on field with no mask and no add-on validation.
     */
    protected MaskFormattingTextWatcher	_maskFormatterAddon = null;

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.editor_zipcode;
	}

	@Override
	public EditText getTextWatcherEditText(MaskFormattingTextWatcher textWatcher)
	{
		// Any watcher other than the main one maps to the add-on field.
		if(textWatcher == _maskFormattingTextWatcher)
			return _editZipCode;
		else
            return _editAddonCode;
	}

	@Override
	protected String getValidationErrorMessage() {
		Resources resources = getResources();
		return resources.getString(R.string.msg_invalid_zipcode);
	}

	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated)
	{
		_editZipCode = (EditText)findViewById(R.id.edit_zipcode);
        _editAddonCode = (EditText)findViewById(R.id.edit_zipaddon);
		_editZipCodeMask = (TextView)findViewById(R.id.edit_zipcode_mask);
		_editAddonCodeMask = (TextView)findViewById(R.id.edit_zipaddon_mask);
    	_editDescription = (TextView)findViewById(R.id.element_description);

        // Every edit in either field restarts the inherited idle timer.
        _editZipCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // not used
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                ZipCodeEditor.this.mIdleTimeoutTimer.startTimer();
            }
        });

        _editAddonCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // not used
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                ZipCodeEditor.this.mIdleTimeoutTimer.startTimer();
            }
        });

		Intent intent = getIntent();
		// The mask comes from the launching intent's "mask" extra; without it neither field is
		// formatted.
		String mask = intent.getStringExtra("mask");

		// An empty mask means none, as in MaskedEditor; a zero-length mask would erase every
		// keystroke.
		if(mask != null && mask.length() > 0)
		{
            // A limit of 2 splits only at the first hyphen. "#####-####" gives "#####" and "####",
            // while "#####" gives a single part and no add-on formatter.
            String[] maskComponents = mask.split("-", 2);
            if(maskComponents.length > 0)
            {
                _maskFormattingTextWatcher = new MaskFormattingTextWatcher(maskComponents[0]);
                _maskFormattingTextWatcher.setMaskFormattingTextWatcherListener(this);
            }
            if(maskComponents.length > 1)
            {
                _maskFormatterAddon = new MaskFormattingTextWatcher(maskComponents[1]);
                _maskFormatterAddon.setMaskFormattingTextWatcherListener(this);
            }
		}
		
		if(_maskFormattingTextWatcher != null)
		{
			_editZipCode.addTextChangedListener(_maskFormattingTextWatcher);
		}

        if(_maskFormatterAddon != null)
        {
            _editAddonCode.addTextChangedListener(_maskFormatterAddon);
        }

        // Fill data from dataObject
		if(_dataObject != null)
		{
            // Uses the same first-hyphen split as the mask. "12345-6789" fills "12345" and "6789",
            // while "12345" fills only the main field and leaves the add-on empty.
            String[] components = _dataObject.toString().split("-", 2);

            if(components.length > 0)
            {
                _editZipCode.setText(components[0]);
            }

            if(components.length > 1)
            {
                _editAddonCode.setText(components[1]);
            }
		}
		
		if(this.elementDescription != null)
		{
			_editDescription.setText(this.elementDescription);
		}

        // Only the add-on field saves on the keyboard's Done action. Other actions return false
        // and get the default handling.
        _editAddonCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    onSaveClick(v);
                    handled = true;
                }
                return handled;
            }
        });
    }

	@Override
	protected void saveToDataObject()
	{
        // The hyphen is added only when the add-on is non-empty: "12345" with an empty add-on
        // saves as "12345", and "12345" with "6789" saves as "12345-6789".
        String Addons = _editAddonCode.getText().toString();
        ArrayList<String> Components = new ArrayList<String>();
        Components.add(_editZipCode.getText().toString());
        if(Addons.length() > 0)
        {
            Components.add(Addons);
        }

        String[] values = new String[Components.size()];

		_dataObject = StringUtils.join(Components.toArray(values), '-');
	}

	@Override
	public void updateHintMask(MaskFormattingTextWatcher textWatcher, String displayMask, String userMask)
	{
        if(textWatcher == _maskFormattingTextWatcher)
        {
            // displayMask is drawn transparent, so it takes up width without showing. userMask is
            // appended after it in the hint colour, so the visible hint starts where displayMask
            // ends.
            SpannableString whiteHint = new SpannableString(displayMask);
            whiteHint.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, whiteHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            _editZipCodeMask.setText(whiteHint);

            SpannableString grayHint = new SpannableString(userMask);
            grayHint.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.widget_mask_hint)), 0, grayHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            _editZipCodeMask.append(grayHint);
        }
        else
        {
            SpannableString whiteHint = new SpannableString(displayMask);
            whiteHint.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, whiteHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            _editAddonCodeMask.setText(whiteHint);

            SpannableString grayHint = new SpannableString(userMask);
            grayHint.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.widget_mask_hint)), 0, grayHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            _editAddonCodeMask.append(grayHint);
        }
	}

    @Override
    protected boolean validate()
    {
        // The add-on check runs only after the base check passes, and it counts as passed when
        // there is no add-on formatter. Here the toast appears only when the add-on check fails.
        boolean flag = super.validate();
        if (flag)
        {
            flag = _maskFormatterAddon == null ? true : _maskFormatterAddon.isValidString();
            if (!flag)
                Util.displayToast(this, getValidationErrorMessage());
        }
        return flag;
    }

}
