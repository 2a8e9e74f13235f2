/*
 * Suspending DAO queries for form elements: one element by id, an element id by name within a
 * page, and per-page lists of elements, option list ids and subform page ids.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCElement

interface ElementDao {
    suspend fun getElement(id: Long): ZCElement
    suspend fun getElementIdFromName(name: String, pageId: Long): Long
    suspend fun getElementsForPageBySortOrder(pageId: Long): List<ZCElement>
    suspend fun getOptionListIdsForPage(pageId: Long): List<Long>
    suspend fun getSubformPageIdsForPage(pageId: Long): List<Long>
}
