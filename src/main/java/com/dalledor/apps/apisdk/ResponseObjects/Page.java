/*
 * Maps a page response that carries only dynamic attributes, with the same JSON re-serialization
 * as Element.
 */
package com.dalledor.apps.apisdk.ResponseObjects;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Page {

    @SerializedName("dynamic_attributes")
    @Expose
    private List<DynamicAttribute> dynamicAttributes = null;

    /**
     * A missing list yields the text null rather than [].
     */
    public String getAttributesAsJsonArray() {
        Gson gson = new Gson();
        return gson.toJson(dynamicAttributes);
    }

    public List<DynamicAttribute> getDynamicAttributes() {
        return dynamicAttributes;
    }
}
