/*
 * Suspending local page store: the inherited Save takes a list of Page and yields an Int, and
 * further calls delete, read, reset and update pages.
 */
package com.evnevia.iformdomainsdk.domain.repository.page

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.Save

interface PageLocalRepository : Save<List<Page>, Int> {
    suspend fun deletePageDependencies(list: List<Page>)

    /**
     * Takes page ids as longs, while deletePageDependencies takes whole Page objects.
     */
    suspend fun deletePagesNotAssigned(list: List<Long>)

    suspend fun getAttribute(pageId: Long, attribute: String): String

    suspend fun initializeAllPageStructureStatus()

    suspend fun saveIconBlob(pageId: Long, icon: ByteArray)

    suspend fun updatePage(pageId: Long, contentValues: ContentValues)
}
