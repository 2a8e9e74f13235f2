/*
 * Suspending repository calls for pages: all page ids, one page by id or by name, and an update to
 * a page after a failed API response.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCPage

interface PageRepository {
    suspend fun getAllPageIds(): List<Long>
    suspend fun getPage(id: Long): ZCPage
    suspend fun getPageFromName(name: String): ZCPage
    suspend fun updateForFailedApiResponse(id: Long)
}
