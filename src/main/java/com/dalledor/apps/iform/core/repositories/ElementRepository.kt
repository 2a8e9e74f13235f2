/*
 * Suspending repository queries for form elements: an element id from its name within a page, a
 * page's elements, and that page's option list ids and subform page ids.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCElement

interface ElementRepository {
    suspend fun getElementIdFromElementName(name: String, pageId: Long): Long
    suspend fun getElementsForPage(pageId: Long): List<ZCElement>
    suspend fun getOptionListIdsForPage(pageId: Long): List<Long>
    suspend fun getSubformPageIdsForPage(pageId: Long): List<Long>
}
