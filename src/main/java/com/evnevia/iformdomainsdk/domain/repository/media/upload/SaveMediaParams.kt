/*
 * Media to save for one datafield. It can be an optional single temp file or a FileAndURL list,
 * and both are empty by default.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import java.io.File

data class SaveMediaParams(
    val datafieldId: Long,
    val datafieldType: Int,
    val tempFile: File? = null,
    val tempFileList: List<FileAndURL> = arrayListOf(),
    val modifiedAssignedMedia: Boolean
)
