/*
 * Edits a phone value as three fields: country, number and extension. The number field gets the
 * superclass mask watcher when there is one. On load, the stored string is split around the first
 * text that matches the mask, giving the country before it and the extension after it. On save,
 * the three fields are joined back into the same layout, "country number ext. extension".
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PhoneEditor extends MaskedEditor {
	private EditText _editCountry;
	private EditText _editPhone;
	private EditText _editExtension;
	
	/**
	 * Shows the mask hint behind or beside the number; see updateHintMask.
	 */
	private TextView _editPhoneMask;
	
	private TextView _editDescription;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_phone;
	}
	
	@Override
	public EditText getTextWatcherEditText( MaskFormattingTextWatcher maskFormattingTextWatcher )
	{
		return _editPhone;
	}
	
	@Override
	protected String getValidationErrorMessage() {
		return this.getResources().getString(R.string.msg_invalid_phone);
	}
	
	@Override
	protected void onLayoutInflated(ViewStub stub, View v) {
		// getTextWatcherEditText and updateHintMask read these fields, so they are assigned before
		// the superclass call.
		_editCountry = (EditText)findViewById(R.id.edit_country);
		_editPhone = (EditText)findViewById(R.id.edit_phone);
		_editExtension = (EditText)findViewById(R.id.edit_extension);
		
		_editPhoneMask = (TextView)findViewById(R.id.edit_phone_mask);
		
		_editDescription = (TextView)findViewById(R.id.element_description);
		
		super.onLayoutInflated(stub,v);
		// Only the main number field is formatted by the mask.
		if ( _maskFormattingTextWatcher != null )
		{
			_editPhone.addTextChangedListener(_maskFormattingTextWatcher);
		}
		
		// Attempt to split the country and extension out
		if ( _dataObject != null )
		{
			String strNumber = _dataObject.toString();
			boolean restored = false;
			if ( _maskFormattingTextWatcher != null )
			{
				
				// Attempt to break out the properly formatted version of the phone number
				Matcher matcherPhone = Pattern.compile(_maskFormattingTextWatcher.getMaskRegexp()).matcher(strNumber);
				if ( matcherPhone.find() )
				{
					restored = true;
					String strFormattedPhone = matcherPhone.group(0);
					_editPhone.setText(strFormattedPhone);
					
					// For "1 555-1234 ext. 12", splitting on the quoted number gives "1 " and "
					// ext. 12". With no country, the first part is empty.
					String[] parts = strNumber.split(Pattern.quote(strFormattedPhone));
					for (int i = 0; i < parts.length ; i++) 
					{
						// A part found at index 0 is the leading part; an empty leading part also
						// lands here and is skipped.
						if ( strNumber.indexOf(parts[i]) == 0)
						{
							// This -should- be the country
							if ( parts[i].isEmpty() == false )
							{
								// Drops the space that saveToDataObject puts before the number, so
								// "1 " becomes "1".
								String strTemp = parts[i].substring(0, parts[i].length()-1);
								_editCountry.setText(strTemp);
							}
						}
						else
						{
							// This -should- be the extension
							if ( parts[i].isEmpty() == false )
							{
								// Skips the six characters " ext. " that saveToDataObject writes
								// before the extension, so " ext. 12" becomes "12".
								String strTemp = parts[i].substring(6, parts[i].length());
								_editExtension.setText(strTemp);
							}
						}
						
					}
					
				}
				
			}
			// Without a mask, or when nothing matches it, the whole stored value goes into the
			// number field, so saving keeps it.
			if ( !restored )
			{
				_editPhone.setText(strNumber);
			}
		}
		
		// Pressing done in the extension field, the last field, saves the editor.
		_editExtension.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{	
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		    {
		    	boolean blnHandled = false;
		    	
		    	switch(actionId) {
		    	
					case EditorInfo.IME_ACTION_DONE:
						onSaveClick(v);
						blnHandled = true;
						break;
				}
				
		    	return blnHandled;
		    }		
		});
		
		// Set the description text
		if (this.elementDescription != null)
		{
			_editDescription.setText(elementDescription);
		}
	}
	
	@Override
	protected void saveToDataObject() {
		String strCountry = _editCountry.getText().toString();
		String strExtension = _editExtension.getText().toString();
		
		// This is somewhat ugly, but our goal is to persist all formatting, in this format:
		// X PHONE ext. EXT
		ArrayList<String> nonNullList = new ArrayList<String>();
		if ( strCountry.length() > 0 ) { nonNullList.add( strCountry ); }
		nonNullList.add(_editPhone.getText().toString());
		if ( strExtension.length() > 0 ) { nonNullList.add( "ext. " + strExtension ); }
		
	    String[] nonNullStrings = new String[nonNullList.size()];
	    nonNullStrings = nonNullList.toArray(nonNullStrings);
	     
	    String strValue = StringUtils.join(nonNullStrings, ' '); 
	    

		_dataObject = strValue;
	}
	
	@Override
	public void updateHintMask( MaskFormattingTextWatcher maskFormattingTextWatcher, String maskText, String hintText )
	{
		// The mask text is drawn transparent, so it takes up room without showing, and the colored
		// hint follows it in the same view.
		Spannable maskSpannable = new SpannableString(maskText);
		maskSpannable.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, maskSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		_editPhoneMask.setText(maskSpannable);
		
		Spannable hintSpannable = new SpannableString(hintText);
		hintSpannable.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.widget_mask_hint)), 0, hintSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		_editPhoneMask.append(hintSpannable);
	}
}
