/*
 * Shows the responseStatus indicator only when the bound data holds JSON with a statusCode of 200.
 * setElementAndDataObject accepts a JsonObject or a String parsed with Gson. Any other data,
 * unparseable text, or a missing or non-numeric statusCode leaves the indicator hidden.
 * onFinishInflate must have found the view before data is bound.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

import timber.log.Timber;

public class HttpReqListViewItem extends ZCListViewItem {

    private ImageView responseStatus;

    public HttpReqListViewItem(Context context, AttributeSet attributes) {
        super(context, attributes);

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        responseStatus = (ImageView) findViewById(R.id.responseStatus);
    }


    @Override
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        super.setElementAndDataObject(element, dataObject);
        Class cls=null;
        if(dataObject!=null)
            cls = dataObject.getClass();
        // Logs the element name and the data's class, or "null", at error level on every bind.
        Timber.e("setElementAndDataObject() "+element.getName()+"=>"+(cls==null?"null":cls.getName()));
        JsonObject jsonObject=null;
        if(dataObject instanceof JsonObject)
            jsonObject = (JsonObject) dataObject;
        else if(dataObject instanceof String) {
            try {
                jsonObject = new Gson().fromJson(dataObject.toString(), JsonObject.class);
            }catch(RuntimeException ex){ex.printStackTrace();}
        }
        if(jsonObject!=null){
            // Hidden first, so a missing statusCode or a failed read leaves it hidden instead of
            // keeping a recycled row's state.
            responseStatus.setVisibility(GONE);
            try {
                if (jsonObject.has("statusCode")) {
                    int responseCode = jsonObject.get("statusCode").getAsInt();
                    // {"statusCode":200} shows the indicator; 404 hides it.
                    responseStatus.setVisibility(responseCode == 200 ? VISIBLE : GONE);
                }
            }catch(Throwable ex){ex.printStackTrace();}
        } else{
            responseStatus.setVisibility(GONE);
        }

    }

}
