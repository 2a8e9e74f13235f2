/*
 * Shows a counter form element as a list row. Its value is formatted with the element's number
 * format, and plus and minus buttons change it by a step taken from the element's reference text.
 * A long press on the value asks for confirmation and then resets it to zero. Each change is saved
 * through mController under the element's primary key. onFinishInflate looks up the views, so it
 * must run before setElementAndDataObject. In read-only mode the buttons are disabled and dimmed,
 * and the reset is not offered.
 */
package com.dalledor.apps.iform.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.ZCFont;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CounterListViewItem extends ZCInlineEditListViewItem implements View.OnClickListener, View.OnLongClickListener {

    private TextView mCounterTextView;
    private ImageButton mCounterPlusButton;
    private ImageButton mCounterMinusButton;
    /**
     * Amount added or subtracted per button press. It is reset to 1 for each element unless the
     * reference text supplies a step.
     */
    private double mStepValue = 1;

    public CounterListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the shown text and mDataObject in step. The double is boxed, so mDataObject holds a
     * Double that onClick can cast back.
     */
    private void setCounter(double counter) {
        mCounterTextView.setText(mElement.getNumberDecimalFormat().format(counter));
        mDataObject = counter;
    }

    @Override
    public void onClick(View v) {
        if (v == mCounterPlusButton) {
            double counter = (Double) mDataObject;
            counter = counter + mStepValue;
            setCounter(counter);
        } else if (v == mCounterMinusButton) {
            double counter = (Double) mDataObject;
            counter = counter - mStepValue;
            setCounter(counter);
        }
        // The value is saved after every click that reaches this handler.
        mController.saveObject(mDataObject, mElement.getPrimaryKey());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCounterTextView = (TextView) findViewById(R.id.element_details);
        mCounterTextView.setTextSize(ZCFont.defaultFontSize());
        mCounterTextView.setTypeface(ZCFont.defaultFontType());
        mCounterTextView.setOnLongClickListener(this);
        mCounterPlusButton = (ImageButton) findViewById(R.id.counter_button_plus);
        mCounterPlusButton.setOnClickListener(this);
        mCounterMinusButton = (ImageButton) findViewById(R.id.counter_button_minus);
        mCounterMinusButton.setOnClickListener(this);
    }

    @Override
    public boolean onLongClick(View view) {
        // Only the counter text offers a reset, and only when the row is editable. Returning true
        // consumes the long press.
        if (view == mCounterTextView && !isReadOnly()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(true);
            builder.setTitle(getResources().getString(R.string.widget_counter_reset_confirmation_title));
            String messagePrefix = getResources().getString(R.string.widget_counter_reset_confirmation_message);
            // If there is no element, the word "counter" fills the {{element_label}} placeholder.
            String elementTitle = mElement != null?mElement.getLabel():"counter";
            builder.setMessage(messagePrefix.replace("{{element_label}}",elementTitle));
            builder.setPositiveButton(getResources().getString(R.string.widget_counter_reset_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The reset sets the value to zero and saves it immediately.
                    setCounter(0);
                    mController.saveObject(mDataObject, mElement.getPrimaryKey());
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
            return true;
        }
        return false;
    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        super.setElementAndDataObject(element, dataObject);
        mStepValue = 1; //default
        if (element != null && element.getReferenceId1() != null && element.getReferenceId1().length() > 0) {
            String rk = element.getReferenceId1();

            // find() takes the first match anywhere in the text, so "A;COUNTER_STEPVALUE=0.5"
            // gives a step of 0.5. Only unsigned values such as 2 or 2.5 match, and anything else
            // keeps the step at 1.
            Pattern keyValuePattern = Pattern.compile("COUNTER_STEPVALUE=([0-9]+(\\.[0-9]+)?)");
            Matcher keyValuePatternMatcher = keyValuePattern.matcher(rk);
            try {
                if (keyValuePatternMatcher.find()) {
                    mStepValue = Double.parseDouble(keyValuePatternMatcher.group(1));
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        // A data object that is not a Number, including null, starts the counter at 0.
        setCounter(dataObject instanceof Number? ((Number)dataObject).doubleValue():0);

        mCounterPlusButton.setEnabled(!this.isReadOnly());
        mCounterMinusButton.setEnabled(!this.isReadOnly());
        // Read-only buttons are drawn at half opacity.
        float ro_alpha = this.isReadOnly()?0.5f:1.0f;
        mCounterPlusButton.setAlpha(ro_alpha);
        mCounterMinusButton.setAlpha(ro_alpha);
    }
}
