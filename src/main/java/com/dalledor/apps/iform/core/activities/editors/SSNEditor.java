/*
 * Edits a masked SSN value in one field. After the superclass sets up masking, the input type is
 * chosen from the element's keyboard type, and the mask watcher is attached when there is one. The
 * stored value is restored as the first text that matches the mask, or as it is otherwise. Saving
 * stores the field text unchanged.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSNEditor extends MaskedEditor {	
	private EditText _editSSN;
	
	private TextView _editSSNMask;
	
	private TextView _editDescription;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_ssn;
	}
	
	@Override
	public EditText getTextWatcherEditText( MaskFormattingTextWatcher maskFormattingTextWatcher )
	{
		return _editSSN;
	}
	
	@Override
	protected String getValidationErrorMessage() {
		return this.getResources().getString(R.string.msg_invalid_ssn);	
	}
	
	@Override
	protected void onLayoutInflated(ViewStub stub, View v) {
		_editSSN = (EditText)findViewById(R.id.edit_ssn);
		// Each edit restarts the idle timeout timer.
		_editSSN.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable arg0)
			{
				mIdleTimeoutTimer.startTimer();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}
		});
		_editSSNMask = (TextView)findViewById(R.id.edit_ssn_mask);
		_editDescription = (TextView)findViewById(R.id.element_description);
		
		super.onLayoutInflated(stub,v);
		
		// The element's keyboard type picks the input type. For the phone class, keys are limited
		// to digits and the listed punctuation.
		int inputType = Util.getSSNEditInputType(this._element.getKeyboardType());
		_editSSN.setInputType(inputType);
		if(_editSSN.getInputType() == InputType.TYPE_CLASS_PHONE) {
			_editSSN.setKeyListener(DigitsKeyListener.getInstance("0123456789.,/#-:;*+()"));
		}
		
		// Set the description text
		if (this.elementDescription != null)
		{
			_editDescription.setText(elementDescription);
		}
		
		if ( _maskFormattingTextWatcher != null )
		{
			// Added after super, so the mask watcher, if any, formats typing.
			_editSSN.addTextChangedListener(_maskFormattingTextWatcher);
		}
		
		// Attempt to extract the value matching the mask
		if ( _dataObject != null )
		{
			String strNumber = _dataObject.toString();
			boolean restored = false;
			if ( _maskFormattingTextWatcher != null )
			{
				
				// Attempt to break out the properly formatted version of the SSN
				Matcher matcherPhone = Pattern.compile(_maskFormattingTextWatcher.getMaskRegexp()).matcher(strNumber);
				// Only the first part of the stored value that matches the mask is restored.
				if ( matcherPhone.find() )
				{
					String strFormattedPhone = matcherPhone.group(0);
					_editSSN.setText(strFormattedPhone);
					restored = true;
				}
				
			}
			// Without a mask, or when nothing matches it, the stored value is shown as it is, so
			// saving keeps it.
			if ( !restored )
			{
				_editSSN.setText(strNumber);
			}
		}
	}
	
	@Override
	protected void saveToDataObject() {
		// Stores the field text as typed, with its mask formatting.
		_dataObject = _editSSN.getText().toString();
	}
	
	@Override
	public void updateHintMask( MaskFormattingTextWatcher maskFormattingTextWatcher, String maskText, String hintText )
	{
		Spannable maskSpannable = new SpannableString(maskText);
		maskSpannable.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, maskSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Replaces whatever the field holds with the mask text. The overlay view then shows the
		// mask transparent and the colored hint after it, so the hint sits past the space the mask
		// text takes.
		_editSSN.getText().clear();
		_editSSN.append(maskText);
		_editSSNMask.setText(maskSpannable);
		
		Spannable hintSpannable = new SpannableString(hintText);
		hintSpannable.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.widget_mask_hint)), 0, hintSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		_editSSNMask.append(hintSpannable);
	}
}
