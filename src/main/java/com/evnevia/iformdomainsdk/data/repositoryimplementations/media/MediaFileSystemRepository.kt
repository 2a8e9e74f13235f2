/*
 * Keeps data field media on local storage under mediaDir, named by the data field id: media_<id>
 * for one file, a media_<id> directory for several, and a _new suffix for modified assigned media.
 * save moves temp files into those names and, for multi-file fields, records each file with its
 * download URL in the user database. get finds the files again, and the delete methods remove them
 * recursively. Drawing icons share one drawing-icons folder, and drawing backgrounds go under
 * <pageId>/<recordId>/background.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media

import android.content.ContentValues
import android.util.Log

import com.evnevia.iformdomainsdk.domain.media.writeInputStreamToFile
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalParams
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.SaveMediaParams

import java.io.File

import net.sqlcipher.database.SQLiteDatabase

import okio.BufferedSource

class MediaFileSystemRepository(
    private val mediaDir: File,
    val userDatabase : SQLiteDatabase? = null
) : MediaLocalRepository {

    private val iconDir = File(mediaDir, "drawing-icons")

    /**
     * Writes one row per saved file; with no userDatabase nothing is stored, and CONFLICT_REPLACE
     * overwrites a conflicting row instead of failing.
     */
    private fun saveToBlob(mediaFileName: String, url: String, dataFiedId: Long){
        userDatabase?.insertWithOnConflict(
            "ZCDataFieldBlob",
            null,
            ContentValues().apply {
                put("DATA_FIELD_ID", dataFiedId)
                put("DOWNLOAD_URL", url)
                put("MEDIA_FILE", mediaFileName)
            }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Clears both the media_<id> directory and any media_<id>_new file; children go first because
     * a non-empty directory can't be deleted.
     */
    override suspend fun deleteFile(fieldId: Long) {
        val dir = File(mediaDir, "media_$fieldId")
        if (dir.isDirectory) {
            for (file in dir.listFiles()) {
                Log.i("TAG", "media file of ${dir.name}")
                deleteFile(file)
            }
        }
        Log.e("TAG", "media dir ${dir.name}")
        dir.delete()
        val fileNew = File(mediaDir, "media_$fieldId" + "_new")
        if(fileNew.exists())
            fileNew.delete()
    }

    /**
     * Page media live under a directory named by the page id, which is removed recursively.
     */
    override suspend fun deletePageMedia(pageId: Long) {
        val file = File(mediaDir, pageId.toString())
        if (file.exists()) {
            deleteFile(file)
        }
    }

    /**
     * listFiles returns null when the icon folder is missing, so the == true check turns that case
     * into false.
     */
    override suspend fun drawingIconExists(fileName: String) =
        iconDir.listFiles { _, name -> name == fileName }?.isNotEmpty() == true

    override suspend fun saveDrawingBackgroundImage(
        pageId: Long,
        recordId: Long,
        source: BufferedSource
    ) {
        val dir = File(mediaDir, "$pageId/$recordId/background")
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, "background.png")

        val inputStream = source.inputStream()
        file.writeInputStreamToFile(inputStream)
        source.close()
    }

    override suspend fun saveDrawingIcon(fileName: String, source: BufferedSource) {
        if (!iconDir.exists()) iconDir.mkdir()
        val file = File(iconDir, fileName)
        // An existing icon is kept as it is, but the source is closed either way.
        if(!file.exists()) {
            val inputStream = source.inputStream()
            file.writeInputStreamToFile(inputStream)
        }
        source.close()
    }

    override suspend fun get(params: MediaLocalParams): File? {
        val fileName = "media_${params.datafieldId}"
        Log.e("MediaFileSystemRepo" , "fileName: $fileName \tassigned: ${params.isAssigned}")
        val file = File(mediaDir, fileName)
        // A directory wins over the "_new" file; a missing file gives null.
        return if (file.isDirectory) {
            file
        } else if (params.isAssigned) {
            val fileNew = File(mediaDir, "$fileName" + "_new")
            if (fileNew.exists()) fileNew else null
        } else if (file.exists()) file else null
    }

    override suspend fun save(params: SaveMediaParams) {
        // Data field type 12 stores several files in a per-field directory
        if (params.datafieldType == 12 && !params.tempFileList.isNullOrEmpty()) {
            val dirName = File(mediaDir, "/media_${params.datafieldId}")
            if (dirName.exists() || dirName.mkdirs()) {
                var i = 1
                for (fileAndURL in params.tempFileList) {
                    // Files are numbered from 1 in list order, so data field 7 with two files and
                    // modifiedAssignedMedia set gives media_7/media_7_1_new and
                    // media_7/media_7_2_new.
                    val tempFileName = if(params.modifiedAssignedMedia){
                        "media_${params.datafieldId}" + "_" + i + "_new"
                    }else{
                        "media_${params.datafieldId}" +"_"+ i
                    }
                    val file = File(dirName.path, tempFileName)
                    // copyTo does not overwrite, so it throws if the target already exists, and
                    // the temp file is deleted only after the copy succeeds.
                    fileAndURL.file.copyTo(file)
                    fileAndURL.file.delete()
                    saveToBlob(tempFileName, fileAndURL.url, params.datafieldId)
                    i++
                }
            }
        } else if (params.tempFile != null) {
            // A single file lands directly in mediaDir as media_<id>, or as media_<id>_new for
            // modified assigned media, which is the name get looks for when isAssigned is set.
            val tempFileName = if(params.modifiedAssignedMedia){
                "media_${params.datafieldId}" + "_new"
            }else{
                "media_${params.datafieldId}"
            }
            val file = File(
                mediaDir,
                tempFileName
            )
            params.tempFile!!.copyTo(file)
            params.tempFile!!.delete()
        }
    }

    /**
     * Deletes a file, or a whole directory tree depth first.
     */
    fun deleteFile(dir: File) {
        if (dir.isDirectory) {
            for (file in dir.listFiles()) {
                Log.i("TAG", "media file of ${dir.name}")
                deleteFile(file)
            }
        }
        Log.e("TAG", "media dir ${dir.name}")
        dir.delete()
    }

}
