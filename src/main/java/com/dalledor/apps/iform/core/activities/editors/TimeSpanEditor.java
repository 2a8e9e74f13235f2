/*
 * Lets the user pick a full date and time for a form element in two steps and stores the result as
 * a Date. onLayoutInflated seeds one shared calendar from the existing Date data object, or else
 * the current time, and opens a date picker. onDateSet writes the date into the calendar and opens
 * a time picker, and onTimeSet writes the hour and minute and starts the save path. Cancelling
 * either dialog finishes the activity, and the calendar is carried across recreation through the
 * instance-state bundle.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalledor.apps.iform.core.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeSpanEditor extends EditorBase implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
	private TextView	      _editDescription;
    private DatePickerDialog  mDatePickerDialog;
    private TimePickerDialog  mTimePickerDialog;
    /**
     * Shared by both pickers and saved under the key "selectedDate". Each step changes only its
     * own fields.
     */
    private GregorianCalendar _selectedDate;
	
    private boolean mIs24Hour = false;
    
    public TimeSpanEditor()
    {
        super();
        _selectedDate = new GregorianCalendar();
    }
    
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.editor_timespan;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
	    // DatePicker and Calendar both count months from zero, so the month passes through
	    // unchanged. This three-argument set keeps the hour and minute, so the time picker opens
	    // at the earlier time.
	    _selectedDate.set(year, month, day);

        mTimePickerDialog = new TimePickerDialog(this, this, _selectedDate.get(Calendar.HOUR_OF_DAY), _selectedDate.get(Calendar.MINUTE), mIs24Hour);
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

        mTimePickerDialog.show();
        // Restarts the inherited idle timer once the date step is done.
        mIdleTimeoutTimer.startTimer();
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

        mIs24Hour = "24hr".equals(_element.getDynamicAttributesMap().get("12_24_hour_time"));

        openDatePicker();
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the calendar object with the serialized copy, so later pickers and
        // saveToDataObject read the restored value.
        _selectedDate = (GregorianCalendar)savedInstanceState.getSerializable("selectedDate");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedDate", _selectedDate);
    }

    private void openDatePicker()
	{
        mDatePickerDialog = new DatePickerDialog(this, this, _selectedDate.get(Calendar.YEAR), _selectedDate.get(Calendar.MONTH), _selectedDate.get(Calendar.DAY_OF_MONTH));
        mDatePickerDialog.setCancelable(false);
        String cancelButtonText = getString(R.string.cancel_button);
        mDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        mDatePickerDialog.show();
	}

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute)
    {       
        int year = _selectedDate.get(Calendar.YEAR);
        int month = _selectedDate.get(Calendar.MONTH);
        int day = _selectedDate.get(Calendar.DAY_OF_MONTH);

        // Keeps the date chosen in onDateSet; seconds and milliseconds stay as they were.
        _selectedDate.set(year, month, day,hour, minute);
        
        onSaveClick(null);
    }

    @Override
    protected void saveToDataObject()
    {
        _dataObject = _selectedDate.getTime();
    }
	
}
