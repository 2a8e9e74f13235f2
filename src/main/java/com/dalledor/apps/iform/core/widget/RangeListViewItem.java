package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.ZCFont;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Seek bar item whose integer progress maps to a double value as low + progress * step, clamped to
 * the high value; the value is saved when the user stops dragging.
 */
public class RangeListViewItem extends ZCInlineEditListViewItem implements SeekBar.OnSeekBarChangeListener {

    private TextView mSeekbarValue;
    private SeekBar mSeekbar;

    private double mLowValue = 0;
    private double mHighValue = 100;
    private double mStepValue = 1;

    public RangeListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Converts a seek bar position to a value, shows it with the element's number format and keeps
     * it as the data object. For example low 0, high 10, step 3 and progress 4 gives 12, clamped
     * to 10.
     */
    private void setProgress(int progress) {
        double value = mLowValue + (progress * mStepValue);

        // Depending on the step increment, the last seekbar step may have a value
        // that is greater than the maximum
        value = Math.min(value, mHighValue);
        mSeekbarValue.setText(mElement.getNumberDecimalFormat().format(value));

        mDataObject = Double.valueOf(value);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();  // NOTE SHOULD CALL THIS FIRST

        mSeekbarValue = (TextView) findViewById(R.id.element_seekvalue);
        mSeekbarValue.setTextSize(ZCFont.defaultFontSize());
        mSeekbarValue.setTypeface(ZCFont.defaultFontType());

        mSeekbar = (SeekBar) findViewById(R.id.element_seekbar);
        mSeekbar.setOnSeekBarChangeListener(this);
        mSeekbar.setEnabled(!isReadOnly());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ZLog.d("Avery", "Pre-saving data object: " + mDataObject);
        // Save the data object once the user stops dragging
        mController.saveObject(mDataObject, mElement.getPrimaryKey());
    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        // Call the superclass for the basic setup of the item
        super.setElementAndDataObject(element, dataObject);

        // Set the local variables based on the low value, high value and step value
        // from the element
        mLowValue = 0; mHighValue = 100; mStepValue = 1;

        if (element != null)
        {
            try
            {
                if (element.getLowValue() != null && element.getLowValue().length() > 0)
                {
                    mLowValue = Double.parseDouble(element.getLowValue());
                }
            }
            catch (NumberFormatException nfe)
            {
                // The low value wasn't parseable as a double so just use zero as a starting point
            }

            try
            {
                if (element.getHighValue() != null && element.getHighValue().length() > 0)
                {
                    mHighValue = Double.parseDouble(element.getHighValue());
                }
            }
            catch (NumberFormatException nfe)
            {
                // The high value wasn't parseable as a double so just use 100 as the end range
            }

            if (element.getReferenceId1() != null &&
                    element.getReferenceId1().length() > 0)
            {
                // Only a non-negative decimal without sign or exponent matches, so the step keeps
                // its default of 1 otherwise. A step of "0" would match and make the max
                // computation divide by zero.
                Pattern stepValuePattern = Pattern.compile(
                        "RANGE_STEPVALUE=([0-9]+(\\.[0-9]+)?)");
                Matcher stepValueMatcher = stepValuePattern.matcher(element.getReferenceId1());
                try
                {
                    if (stepValueMatcher.find())
                    {
                        mStepValue = Double.parseDouble(stepValueMatcher.group(1));
                    }
                }
                catch (NumberFormatException nfe)
                {
                    // Couldn't parse the step size value
                }
            }
        }

        // Map the dataObject to the correct progress integer
        mSeekbar.setOnSeekBarChangeListener(null);
        // Rounds up so that a range not divisible by the step still reaches the high value. For
        // example 0 to 10 with step 3 gives max 4, and the last position is clamped to 10.
        mSeekbar.setMax((int) Math.ceil((mHighValue - mLowValue) * (1.0 / mStepValue)));
        if (dataObject instanceof Number)
        {
            double dataValue = ((Number)dataObject).doubleValue();
            int progressValue = (int) Math.round((dataValue - mLowValue) * (1.0 / mStepValue));
            // Advances one position when the data value is closer to the high value than to the
            // rounded position's value, so a value at the clamped top maps to the last position.
            if ((mHighValue - dataValue) < (dataValue - (mLowValue + (progressValue * mStepValue))))
            {
                ++progressValue;
            }
            mSeekbar.setProgress(progressValue);
            setProgress(progressValue);
        }
        else
        {
            // A missing or non-numeric data object shows and stores the low value.
            setProgress(0);
        }
        mSeekbar.setOnSeekBarChangeListener(this);
        // Set the read-only state of the seekbar like we did the dataObject
        mSeekbar.setEnabled(!isReadOnly());
    }
}
