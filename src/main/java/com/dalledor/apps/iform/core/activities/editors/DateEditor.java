/*
 * Edits a date value by opening a date picker dialog as soon as the editor layout is inflated,
 * preset to the current value or to today. Choosing a date saves it through the base class save
 * path and closes the editor, while the dialog's cancel button closes the editor without saving.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateEditor extends EditorBase implements DatePickerDialog.OnDateSetListener {

	/**
	 * Defaults to the moment the editor is created; onLayoutInflated replaces it only when the
	 * incoming value is a Date.
	 */
	private GregorianCalendar _selectedDate = new GregorianCalendar();
	private DatePickerDialog mDatePickerDialog;
	private TextView _editDescription;

	@Override
	protected int getLayoutResourceId() {
		return (R.layout.editor_date);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only year, month and day are set, so the saved Date keeps the time of day already held
		// in the calendar; DatePicker and Calendar both count months from 0, so no adjustment is
		// needed.
		_selectedDate.set(year, monthOfYear, dayOfMonth);
		onSaveClick(null);
	}

	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated) {
		if (_dataObject != null && _dataObject instanceof Date)
			_selectedDate.setTime((Date)_dataObject);

		_editDescription = (TextView) findViewById(R.id.element_description);
		if (elementDescription != null) {

			_editDescription.setText(elementDescription);
		}

		showDatePicker();
	}

	@Override
	protected void saveToDataObject() {
		_dataObject = _selectedDate.getTime();
	}

	private void showDatePicker() {
		mDatePickerDialog = new DatePickerDialog(this, this, _selectedDate.get(Calendar.YEAR), _selectedDate.get(Calendar.MONTH), _selectedDate.get(Calendar.DATE));
		// Back presses and outside touches cannot dismiss the dialog, so the editor ends only
		// through a date choice or the cancel button.
		mDatePickerDialog.setCancelable(false);

		String sCancel = getString(R.string.cancel_button);
		mDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, sCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DateEditor.this.finish();
			}
		});
		mDatePickerDialog.show();
	}
}
