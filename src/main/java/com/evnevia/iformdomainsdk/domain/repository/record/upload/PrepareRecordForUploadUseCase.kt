/*
 * Builds the request body for uploading one local record from the record and the media already
 * uploaded for it. Media bodies come first: the passed media, plus stored blob URLs when the
 * record has a positive server id, are grouped by element id, and each element yields at most one
 * body. Non-media datafields follow, each encoded with the company RSA key and the encrypter, and
 * the record then wraps the whole list.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.upload

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.EncrypterImpl
import com.evnevia.iformdomainsdk.domain.Encrypter
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody
import com.evnevia.iformdomainsdk.domain.repository.record.UploadFieldBody
import com.evnevia.iformdomainsdk.domain.repository.record.UploadRecord
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

class PrepareRecordForUploadUseCase(
    private val datafieldLocalRepository: DatafieldLocalRepository,
    private val companyInfoLocalRepository: CompanyInfoLocalRepository,
    private val encrypter: Encrypter = EncrypterImpl
) : UseCase<Pair<UploadRecord, List<UploadedMedia>>, RecordUploadBody> {
    private val TAG = "PrepareRecord"

    override suspend fun execute(
        param: Pair<UploadRecord, List<UploadedMedia>>
    ): RecordUploadBody {

        val uploadFields = arrayListOf<UploadFieldBody>()

        datafieldLocalRepository.getNonMediaDatafieldsForRecordUpload(param.first.id).let { datafields ->
            val imagesOrVideosOrSignatures = ArrayList<UploadedMedia>().also {
                if (param.second.isNotEmpty()) {
                    it.addAll(param.second)
                }
                // Only records with a positive serverRecordId also pull in stored blob URLs, of
                // data type 52, for this record id.
                if (param.first.serverRecordId > 0L) {
                    val blobs = datafieldLocalRepository.getBlobURLsFromDataFieldByDataTypeWithMedia(
                        param.first.id,
                        52
                    )
                    if (blobs.isNotEmpty()) {
                        it.addAll(blobs)
                    }
                }
            }

            if (imagesOrVideosOrSignatures.isNotEmpty()) {
                // Groups media by elementId, and mutableMapOf keeps insertion order, so elements
                // run in first-seen order: media for elements 7, 3, 7 give 7 with two items, then
                // 3 with one.
                val map = mutableMapOf<Long, ArrayList<UploadedMedia>>()
                imagesOrVideosOrSignatures.onEach {
                    val list = map[it.elementId] ?: ArrayList()
                    list.add(it)
                    map[it.elementId] = list
                }

                map.entries.onEach { elementIdToMedia: MutableMap.MutableEntry<Long, ArrayList<UploadedMedia>> ->
                    arrayListOf<JsonObject>().apply {
                        // only the body built for the last media of an element is uploaded
                        var item: UploadFieldBody? = null
                        elementIdToMedia.value.onEach {
                            // Type 12 media pile up in this element's list, so each new body
                            // carries every type 12 URL seen so far for the element.
                            if (it.datafieldType == 12) {
                                val obj = JsonObject().also { obj ->
                                    obj.addProperty("url", it.url)
                                }
                                add(obj)
                                // The value is the list's toString, so two URLs a and b give
                                // [{"url":"a"}, {"url":"b"}].
                                item = UploadFieldBody(
                                    elementIdToMedia.key.toString(),
                                    toString()
                                )
                            } else {
                                // Other media send the URL, its extension taken from the last dot
                                // (files/pic.jpg gives .jpg), and the fixed kind url.
                                item = UploadFieldBody(
                                    it.elementId.toString(),
                                    it.url,
                                    it.url.substring(it.url.lastIndexOf(".")),
                                    "url"
                                )
                            }
                        }

                        item?.let {
                            uploadFields.add(it)
                        }
                    }
                }
            }

            val rsaKey = companyInfoLocalRepository.getRsaKey()

            // Each non-media datafield converts itself with the RSA key read once above, and these
            // bodies are added after all media bodies.
            datafields.forEach { uploadFields.add(it.toUploadFieldBody(publicKey = rsaKey, encrypter)) }
        }

        return param.first.toRecordUploadBody(uploadFields)
    }

}
