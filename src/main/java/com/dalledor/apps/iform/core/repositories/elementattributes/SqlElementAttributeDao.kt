package com.dalledor.apps.iform.core.repositories.elementattributes

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute
import com.dalledor.apps.iform.core.EMApplication

/**
 * Element attribute DAO for SQL persistence
 */
class SqlElementAttributeDao: ElementAttributeDao {
    /**
     * Returns element attributes of an element for a given page
     *
     * @param pageId Id of a parent page for the element
     * @param elementId Id of target element
     * @return A list of attributes for the element
     */
    override suspend fun getElementAttributes(pageId: Long, elementId: Long): List<DynamicAttribute> {
        // initialize result list
        var result: List<DynamicAttribute> = mutableListOf()

        // get values from db
        EMApplication.getDatabase()
            .query(
                "ZCElementAttribute",
                arrayOf("ATTRIBUTES"),
                "PAGE_ID=? AND ELEMENT_ID=?",
                arrayOf(pageId.toString(), elementId.toString()),
                null,
                null,
                null
            )
            .use {

                // if records available convert json content to attribute list
                if (it.moveToFirst()) {

                    // get record string
                    val attrs = it.getString(it.getColumnIndex("ATTRIBUTES"))

                    // assign to result list
                    val listType = object : TypeToken<List<DynamicAttribute>>() {}.type
                    // Only the first matching row is read, so duplicate rows for the same page and
                    // element are ignored. With no row the empty list is returned, and Gson yields
                    // null rather than an empty list if the stored text is null or empty.
                    result = Gson().fromJson<List<DynamicAttribute>>(attrs, listType)
                }
            }

        // return result
        return result
    }
}
