/*
 * Holds one named attribute from an API response as Gson maps it from JSON keys, keeping value as
 * a raw JsonElement so it can be a string, number, object or array. Equality and hashing use all
 * four fields, while the text form shows only name and value.
 */
package com.dalledor.apps.apisdk.ResponseObjects;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class DynamicAttribute {

    @SerializedName("attribute_name")
    @Expose
    private String attributeName;

    @SerializedName("value")
    @Expose
    private JsonElement value;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("last_modified_date")
    @Expose
    private String lastModifiedDate;

    public String getAttributeName() {
        return attributeName;
    }

    public String getType() {
        return type;
    }

    public JsonElement getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Exact class comparison rather than instanceof, so an instance of a subclass is never
        // equal to a plain DynamicAttribute.
        if (DynamicAttribute.class != obj.getClass()) {
            return false;
        }

        final DynamicAttribute other = (DynamicAttribute)obj;
        // Objects.equals counts two nulls as equal, so two attributes that both lack a date still
        // match.
        if (!Objects.equals(this.attributeName, other.attributeName) ||
                !Objects.equals(this.value, other.value) ||
                !Objects.equals(this.type, other.type) ||
                !Objects.equals(this.lastModifiedDate, other.lastModifiedDate)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Type and last-modified date are left out, so two unequal attributes can print the same
        // text, e.g. color = "red".
        StringBuilder sb = new StringBuilder();
        sb.append(this.attributeName);
        sb.append(" = ");
        sb.append(this.value);

        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hash codes
        // in HashMap and HashSet.
        return Objects.hash(attributeName, value, type, lastModifiedDate);
    }
}
