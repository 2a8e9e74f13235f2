/*
 * Lets the user pick a time of day for a form element and stores it as a Date. onLayoutInflated
 * seeds a calendar from the existing Date data object, or else the current time, reads the
 * 12/24-hour setting and opens a time picker. Choosing a time writes the hour and minute into that
 * same calendar and starts the save path; the cancel button finishes the activity.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalledor.apps.iform.core.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeEditor extends EditorBase implements TimePickerDialog.OnTimeSetListener
{
	private TimePickerDialog mTimePickerDialog;
	private TextView         _editDescription;
	/**
	 * Holds the moment being edited. It starts at the current time, and picking a time replaces
	 * only its hour and minute.
	 */
	private GregorianCalendar _selectedDate;
        
    private boolean mIs24Hour = false;
    
    public TimeEditor()
    {
        super();
        _selectedDate = new GregorianCalendar();
    }
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.editor_time;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated)
	{
        if((_dataObject != null) && (_dataObject instanceof Date))
        {
            _selectedDate.setTime((Date)_dataObject);
        }
		
    	_editDescription = (TextView)findViewById(R.id.element_description);
		if(this.elementDescription != null)
		{
			_editDescription.setText(this.elementDescription);
		}

        // Only the exact value "24hr" gives a 24-hour picker; a missing attribute or any other
        // value gives a 12-hour clock.
        mIs24Hour = "24hr".equals(_element.getDynamicAttributesMap().get("12_24_hour_time"));

        showTimePicker();
	}

	private void showTimePicker()
	{
        mTimePickerDialog = new TimePickerDialog(this, this, _selectedDate.get(Calendar.HOUR_OF_DAY), _selectedDate.get(Calendar.MINUTE), mIs24Hour);

        mTimePickerDialog.show();
        // Back presses and outside touches do not dismiss the dialog; the cancel button set below
        // finishes the editor instead.
        mTimePickerDialog.setCancelable(false);

        String cancelButtonText = getString(R.string.cancel_button);

        mTimePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
	}

	@Override
	public void onTimeSet(TimePicker picker, int hour, int minute)
	{

	    int year = _selectedDate.get(Calendar.YEAR);
        int month = _selectedDate.get(Calendar.MONTH);
        int day = _selectedDate.get(Calendar.DAY_OF_MONTH);

        // Year, month and day are read back so the date part is kept, and this call leaves seconds
        // and milliseconds as they were. For example, a stored 09:15 picked as 14:40 becomes 14:40
        // on the same day.
        _selectedDate.set(year, month, day,hour, minute);

	    onSaveClick(null);
	}

    @Override
    protected void saveToDataObject()
    {
        _dataObject = _selectedDate.getTime();
    }
}
