/*
 * Turns the media datafields of one record into base64 payloads and emits them as a buffered flow
 * of PreparedMedia. execute gets the media datafields for the record and loads each one's file
 * from the media repository. It maps the type code to a format and sends one item per file,
 * skipping datafields without a file. Type 10 files are compressed and given metadata before
 * encoding, and type 12 is a directory whose photos each take metadata by position.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import android.util.Log
import com.evnevia.iformdomainsdk.domain.Base64FileEncoder
import com.evnevia.iformdomainsdk.domain.MediaHelper
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow

/**
 * Base64 implementation of prepare media use case.
 */

class PrepareMediaForUploadUseCase(
    private val mediaLocalRepository: MediaLocalRepository,
    private val datafieldLocalRepository: DatafieldLocalRepository,
    private val mediaHelper: MediaHelper,
    private val base64FileEncoder: Base64FileEncoder,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : UseCase<PrepareMediaParams, Flow<PreparedMedia>> {


    private val TAG = "PrepareMediaForUpload"
    override suspend fun execute(params: PrepareMediaParams): Flow<PreparedMedia> = channelFlow {

        // Each entry is a triple: first is the datafield id used for file and metadata lookups,
        // second is passed through, third is the media type code.
        val dfWithId = datafieldLocalRepository.getDatafieldIdsForMediaTypes(params.recordId)

        dfWithId.forEach { df ->
            val file = mediaLocalRepository
                .get(MediaLocalParams(df.first, params.isAssigned))

            // The format is resolved before the null check, so an unknown type code throws and
            // ends the flow even when no file exists.
            val format = when (df.third) {
                3 -> "png"
                4 -> "caf"
                10, 12 -> "jpg"
                else -> throw IllegalArgumentException("Unknown media data type")
            }
            if (file != null){
                Log.e(TAG, "mediaFile: ${file.name}\ttype=${df.third}")
                // type 12 is a directory of photos, each with its own metadata entry
                if (df.third == 12) {
                    // The counter indexes the metadata array in walk order. For example, with an
                    // assigned record holding a and b_new, a moves the counter from 0 to 1, and
                    // b_new gets entry 1.
                    var photoCount = 0
                    file.walk().forEach {
                        if (it.isDirectory) {
                            Log.e(
                                TAG,
                                "MultiPhotos file is directory: ${it.name}"
                            )
                            // Only this entry is skipped; walk yields the root directory itself
                            // first, so it always passes through here.
                            return@forEach
                        }
                        Log.e(TAG,"isAssigned: ${params.isAssigned}\tname=${it.name}")

                        // For assigned records, only files whose names end in _new are encoded and
                        // sent.
                        if (params.isAssigned) {
                            if (!it.name.endsWith("_new")) {
                                Log.e(
                                    TAG,
                                    "MultiPhotos record is assigned but file not new: ${it.name}"
                                )
                                // a skipped photo still uses up its metadata entry
                                photoCount += 1
                                return@forEach
                            }
                        }
                        mediaHelper.compressImageFile(it, defaultDispatcher)
                        val multiPhotoDatafield =
                            datafieldLocalRepository.getImagesMetaData(df.first)
                        // The counter must stay below the size of the metadata array for every
                        // photo that reaches this line.
                        val metadata = multiPhotoDatafield[photoCount].asJsonObject
                        mediaHelper.appendMetadataToImageFile(metadata, it, defaultDispatcher)
                        val encodedData = base64FileEncoder.encodeFileToBase64(it, defaultDispatcher)
                        // send suspends while the buffer is full, so encoding pauses until the
                        // collector catches up.
                        send(PreparedMedia(df.first, df.second, df.third, format, encodedData))
                        photoCount += 1
                    }
                    Log.e(TAG, "Total Photos in directory are: $photoCount")
                }
               else {
                   // type 10 is compressed and gets its metadata appended before encoding
                   if (df.third == 10) {
                       mediaHelper.compressImageFile(file, defaultDispatcher)
                       val metadata = datafieldLocalRepository.getImageMetaData(df.first)
                       mediaHelper.appendMetadataToImageFile(metadata, file, defaultDispatcher)
                   }
                   // Types 3 and 4 reach this line without compression or metadata and are encoded
                   // as stored.
                   val encodedData = base64FileEncoder.encodeFileToBase64(file, defaultDispatcher)

                   send(PreparedMedia(df.first, df.second, df.third, format, encodedData))
               }
            }
        }
    }.buffer()

}
