/*
 * Local element store: save takes a Long paired with its elements; lookups go by name and page id,
 * writes by datafield id.
 */
package com.evnevia.iformdomainsdk.domain.repository.element

import com.evnevia.iformdomainsdk.domain.repository.Save

interface ElementLocalRepository : Save<Pair<Long, List<Element>>, Unit> {

    suspend fun getIdDataTypeFromNamePageId(dataName: String, pageId: Long): Triple<Long, Int, String?>?

    suspend fun saveLabelIcon(datafieldId: Long, icon: ByteArray)

    suspend fun saveAttachmentLocalLink(datafieldId: Long, localLink: String?)
}
