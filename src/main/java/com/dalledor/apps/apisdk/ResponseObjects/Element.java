/*
 * Maps a response record that carries a numeric id and its list of dynamic attributes, and can
 * write that list back out as JSON text.
 */
package com.dalledor.apps.apisdk.ResponseObjects;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Element {

    @SerializedName("dynamic_attributes")
    @Expose
    private List<DynamicAttribute> dynamicAttributes = null;

    @SerializedName("id")
    @Expose
    private Integer id;

    /**
     * A new Gson is built on each call; Gson writes a null list as the text null and an empty list
     * as [].
     */
    public String getAttributesAsJsonArray() {
        Gson gson = new Gson();
        return gson.toJson(dynamicAttributes);
    }

    public List<DynamicAttribute> getDynamicAttributes() {
        return dynamicAttributes;
    }

    public Integer getId() {
        return id;
    }
}
