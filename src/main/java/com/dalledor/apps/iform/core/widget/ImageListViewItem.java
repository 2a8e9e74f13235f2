/*
 * Shows one image for the bound data, which may be a ZCBitmap file, a Bitmap, a
 * FormData.MediaData, or for data type 52 a list of ZCBitmap whose first entry is shown. Glide
 * loads files and media with fit-center scaling and both caches off, and any other data clears the
 * image. For data type 52 it also writes a "(count/limit)" label from the list size and a photo
 * limit.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCServerConfig;
import com.evnevia.iform.apps.commonresources.FormData;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class ImageListViewItem extends ZCListViewItem {

    protected ImageView _imageView;

    public ImageListViewItem(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _imageView = (ImageView)findViewById(R.id.element_details);
    }

    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        super.setElementAndDataObject(element, dataObject);
        // Replaces any load still pending for the previous element bound to this view.
        Glide.with(mContext).load((String) null).into(_imageView);
        if (mDataObject instanceof ZCBitmap) {
            ZCBitmap zcImageObject = (ZCBitmap)mDataObject;
            // Memory and disk caching are both off, so the file at the photo path is read again on
            // each bind.
            Glide.with(mContext)
                    .load(new File(zcImageObject.getPhotoPath()))
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(_imageView);
        } else if (mDataObject instanceof Bitmap) {
            Bitmap imageObject = (Bitmap) mDataObject;
            _imageView.setImageBitmap(imageObject);
        } else if (mDataObject instanceof FormData.MediaData) {
            // getData() is handed to Glide unchanged.
            Glide.with(mContext)
                    .load(((FormData.MediaData)mDataObject).getData())
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(_imageView);
        } else if (mDataObject instanceof ArrayList && element.getDataType() == 52) {
            if(((ArrayList)mDataObject).size() > 0) {
                ZCBitmap zcImageObject = (ZCBitmap) ((ArrayList) mDataObject).get(0);
                Glide.with(mContext)
                        .load(new File(zcImageObject.getPhotoPath()))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(_imageView);
            }
            else{
                _imageView.setImageBitmap(null);
            }
        } else {
            _imageView.setImageBitmap(null);
        }

        if(element.getDataType() == 52) {
            TextView tv = (TextView) findViewById(R.id.element_image_count);
            // The server setting MULTIPHOTOLIMIT is the default limit, overridden by the element's
            // multi_photo_element_limit attribute when that is non-empty.
            String limit = ZCServerConfig.getValueByName("MULTIPHOTOLIMIT");
            if(element.getDynamicAttributesMap().containsKey("multi_photo_element_limit")){
                String dynamicAttr = (String) element.getDynamicAttributesMap().get("multi_photo_element_limit");
                Timber.e("dynamicAttr: "+dynamicAttr);
                if(dynamicAttr !=null && dynamicAttr.length() > 0)
                    limit = dynamicAttr;
            }
            Timber.e("limit: "+limit);
            // Two photos with a limit of "5" show "(2/5)". Data that is not a list counts as 0,
            // and a null limit shows as 0.
            tv.setText("("+(mDataObject!=null && mDataObject instanceof ArrayList?((ArrayList)mDataObject).size():"0")+"/"+(limit==null?0:limit)+")");
        }
    }


}
