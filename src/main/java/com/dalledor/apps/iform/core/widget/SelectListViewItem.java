package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCOptionListItem;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Row of single-choice toggle buttons built from the element's option list, showing at most 15
 * options. Clicking the selected option again clears the selection.
 */
public class SelectListViewItem extends ZCInlineEditListViewItem
        implements SelectButton.SelectButtonClickListener {
    private LinearLayout _radioGroup;

    public SelectListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads only the image bounds and returns the height after fitting the larger side into 120
     * pixels. For example 240x60 gives a shrink factor of 2 and a height of 30. Images within the
     * bound keep their height.
     */
    private int getScaledHeight(byte[] image) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, opts);
        int imageHeight = opts.outHeight;
        int imageWidth = opts.outWidth;
        int boundHeight = 120;
        if (imageHeight > boundHeight || imageWidth > boundHeight)
        {
            int largest = Math.max(imageHeight, imageWidth);
            double shrinkBy = largest / (double) boundHeight;
            imageHeight = (int) (imageHeight / shrinkBy);
        }
        return imageHeight;
    }

    /**
     * Decodes the image and scales it to the given height, keeping the aspect ratio. For example
     * 200x100 scaled to height 50 gives width 100.
     */
    private Drawable scaleToHeight(int height, byte[] image) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, opts);
        int imageHeight = opts.outHeight;
        int imageWidth = opts.outWidth;
        double shrinkBy = (double) imageHeight / height;
        int width = (int) (imageWidth / shrinkBy);
        opts.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeByteArray(image, 0,image.length, opts);
        return new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(bm, width, height, true));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();  // NOTE SHOULD CALL THIS FIRST

        // Get a reference to the radio group container within the view.
        _radioGroup = (LinearLayout) findViewById(R.id.option_list);
    }

    @Override
    public void onSelectButtonClick(SelectButton button, boolean newValue) {
        // SelectButton buttons send events whenever they are toggled.
        // If a select button is selected (checked), we need to make sure all other buttons are
        // de-selected.
        // De-selecting a button, doesn't invoke the ButtonClick handler.
        String keyValue = button.getKeyValue();

        // Update the states in the group so only a single button is selected.
        for (int i = 0; i < _radioGroup.getChildCount(); i++)
        {
            SelectButton b = (SelectButton) _radioGroup.getChildAt(i);
            // If a button other than the one that was clicked is checked, uncheck it.
            if (!button.equals(b) && b.isChecked())
            {
                // Detaching the listener avoids a callback from this programmatic uncheck.
                b.setButtonListener(null);
                b.setChecked(false);
                b.setButtonListener(this);
            }
        }

        // Set the current dataObject to the value that matches the clicked button or null if the
        // value is already selected.
        if (mDataObject != null && keyValue.equals(mDataObject))
        {
            mDataObject = null;
        }
        else
        {
            mDataObject = keyValue;
        }

        // Tell the controller to update it's model physically
        if (mController != null)
            mController.saveObject(mDataObject, mElement.getPrimaryKey());
    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        // Call the superclass for the basic setup of the item
        super.setElementAndDataObject(element, dataObject);

        // If the option list hasn't been set, create if using the option list Id property on the
        // element and force a db read.
        // If the option list was set, just invalidate the object and force db read.
        ZCOptionList optionList = mElement.getOptionList();
        if (optionList == null)
        {
            optionList = new ZCOptionList(mElement.getOptionListId());
            optionList.load();
            mElement.setOptionList(optionList);
        }
        else
        {
            optionList.invalidate();
            optionList.load();
        }

        // Get a reference to the selected option object in the list view
        String selectedKey = null;
        if (dataObject instanceof String)
        {
            // The dataObject is a string which corresponds to the keyValue of the option list
            // object selected.
            selectedKey = (String)dataObject;
        }

        // Limit the number of options shown to the shortest of the sort order, label and
        // key value arrays, and to at most 15.
        Integer[] orderArray = optionList.getSortOrderArray();
        String[] labelArray = optionList.getLabelArray();
        String[] keyArray = optionList.getKeyValueArray();

        // The cap of 15 assumes the layout holds at least that many SelectButton children, and
        // that the items list has at least arrayLen entries, because both are indexed up to
        // arrayLen.
        int arrayLen = 15;
        if (orderArray.length < arrayLen) arrayLen = orderArray.length;
        if (labelArray.length < arrayLen) arrayLen = labelArray.length;
        if (keyArray.length < arrayLen) arrayLen = keyArray.length;

        // Iterate through the list of options to set the text fields
        List<ZCOptionListItem> items = optionList.getOptionListItemsArray();

        // Work out the smallest scaled icon height
        // and check if there is at least one icon
        int maxIconHeight = Integer.MAX_VALUE;
        boolean hasIcons = false;
        // Scans all items, not just the shown ones, so every icon is scaled to the smallest fitted
        // height and the row stays aligned.
        for (ZCOptionListItem item : items) {
            if (item.getIconBlob() != null) {
                hasIcons = true;
                int imgHeight = getScaledHeight(item.getIconBlob());
                if (imgHeight < maxIconHeight) maxIconHeight = imgHeight;
            }
        }

        for (int i = 0; i < arrayLen; i++) {

            ZCOptionListItem optionListItem = items.get(i);

            SelectButton button = ((SelectButton) _radioGroup.getChildAt(i));
            button.clearIcon();
            // Zero width with weight 1 makes the visible buttons share the row width equally.
            button.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            button.setLabel(optionListItem.getLabel());
            button.setKeyValue(optionListItem.getKeyValue());

            button.setVisibility(View.VISIBLE);

            if (hasIcons)
            {
                // Once any item has an icon, every button gets one, with the empty drawable as a
                // placeholder, so labels line up.
                Drawable d;
                if (optionListItem.getIconBlob() != null) {
                    d = scaleToHeight(maxIconHeight, optionListItem.getIconBlob());
                }
                else
                {
                    // Use the empty drawable as a placeholder icon
                    BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(
                            R.drawable.empty, null);
                    Bitmap b = bd.getBitmap();
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // The quality argument is ignored for PNG, which is lossless. The placeholder
                    // is encoded only so it can reuse the byte-based scaling.
                    b.compress(Bitmap.CompressFormat.PNG, 10, bs);
                    d = scaleToHeight(maxIconHeight, bs.toByteArray());
                }
                button.setIcon(d);
            }

            // Update the checked state of that button compared to the dataObject.
            // We need to add and remove the button's listener when setting this value so that we
            // don't receive an unnecessary onclick event.
            button.setButtonListener(null);
            button.setChecked(optionListItem.getKeyValue().equals(selectedKey));
            button.setButtonListener(this);

            button.setEnabled(!isReadOnly());
        }

        // Hide any leftover buttons in the layout
        for (int i = arrayLen; i < _radioGroup.getChildCount(); i++)
        {
            ((SelectButton)_radioGroup.getChildAt(i)).setVisibility(View.GONE);
        }
    }
}
