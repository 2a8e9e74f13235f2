/*
 * Local datafield store keyed by datafield, record or blob id; both inserts are handed a
 * MediaLocalRepository, and image metadata comes back as Gson JSON.
 */
package com.evnevia.iformdomainsdk.domain.repository.datafield

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.UploadField
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

interface DatafieldLocalRepository {
    suspend fun insertDatafields(datafields: List<Datafield>, mediaLocalRepository: MediaLocalRepository)

    /**
     * Unlike insertDatafields, answers with a Long for the single datafield it inserts.
     */
    suspend fun insertNewDataField(datafield: Datafield, mediaLocalRepository: MediaLocalRepository): Long

    suspend fun getImageMetaData(datafieldId: Long): JsonObject

    suspend fun getBlobURLsFromDataFieldByDataTypeWithMedia(datafieldId: Long, dataTypeInt: Int): List<UploadedMedia>

    /**
     * Record-wide counterpart of getImageMetaData: a JsonArray for the whole record instead of one
     * JsonObject for a datafield.
     */
    suspend fun getImagesMetaData(recordId: Long): JsonArray

    suspend fun deleteDatafields(recordId: Long)

    suspend fun deleteBlob(blobId: Long)

    suspend fun deleteDatafield(datafieldId: Long)

    suspend fun getDatafieldIdsForMediaTypes(recordId: Long): List<Triple<Long, Long, Int>>

    suspend fun getNonMediaDatafieldsForRecordUpload(recordId: Long): List<UploadField>
}
