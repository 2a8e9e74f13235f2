/*
 * Flattens a list of dynamic attributes into a map from name to string. Values of type "json" are
 * written whole as text, and every other type goes through getAsString.
 */
package com.dalledor.apps.iform.core.util;

import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts attribute values to strings according to their type.
 */

public class AttributeValidator {

    private List<DynamicAttribute> mDynamicAttributes;

    public AttributeValidator(List<DynamicAttribute> dynamicAttributes) {
        mDynamicAttributes = dynamicAttributes;
    }

    public Map<String, String> validateAttributes() {
        Map<String, String> attributes = new HashMap<>();

        for (DynamicAttribute attribute : mDynamicAttributes) {
            String type = attribute.getType();
            String value;
            // A null type throws NullPointerException in this switch, since Java switches on the
            // string itself.
            switch (type) {
                case "json":
                    value = attribute.getValue().toString();
                    break;
                default:
                    value = attribute.getValue().getAsString();
                    break;
            }
            // A repeated attribute name overwrites the earlier entry, so the last one in the list
            // wins.
            attributes.put(attribute.getAttributeName(), value);
        }
        return attributes;
    }
}
