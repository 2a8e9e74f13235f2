/*
 * Checks MaskFormattingTextWatcher on a real EditText. With the mask ###-###-####, ten digits set
 * in one change come out with dashes after the third and sixth digits.
 */
package com.dalledor.apps.iform.core.activities.editors;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mask that the phone, zip code and masked editors put on their field.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskFormattingTextWatcherTest {

    @Test
    public void numberPastedIntoAClearedFieldIsFormattedWhole() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new MaskFormattingTextWatcher("###-###-####"));
        // The field is emptied first, and then the whole number arrives as a single change. This
        // checks that a multi-character insertion is formatted as a whole, not only keystroke by
        // keystroke.
        field.setText("");
        field.setText("5551234567");
        assertEquals("555-123-4567", field.getText().toString());
    }
}
