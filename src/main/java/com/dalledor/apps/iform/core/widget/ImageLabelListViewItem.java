/*
 * Shows the element's label icon scaled to the full display width with its aspect ratio kept, but
 * only when that icon is a Bitmap. Any other icon clears the image.
 */
package com.dalledor.apps.iform.core.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

public class ImageLabelListViewItem extends ZCListViewItem {

    protected ImageView _labelImageView;

    public ImageLabelListViewItem(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Casts the context to Activity, so this view must be created with an Activity context.
     */
    private int getDisplayWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _labelImageView = (ImageView)findViewById(R.id.element_image_label);
    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        super.setElementAndDataObject(element, dataObject);

        if (mElement.getLabelIcon() != null && (mElement.getLabelIcon() instanceof Bitmap)) {
            Bitmap bitmap = (Bitmap) mElement.getLabelIcon();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int displayWidth = getDisplayWidth();
            // A 200x100 bitmap on a 1080-pixel-wide display gives a ratio of 5.4 and a scaled size
            // of 1080x540. The int cast truncates fractional heights.
            float ratio = (float) displayWidth / width;
            int scaledHeight = (int) (height * ratio);
            bitmap = Bitmap.createScaledBitmap(bitmap, displayWidth, scaledHeight, true);
            _labelImageView.setImageBitmap(bitmap);
        } else {
            // Clears the image so a recycled item does not show an earlier element's icon.
            _labelImageView.setImageBitmap(null);
        }
    }
}
