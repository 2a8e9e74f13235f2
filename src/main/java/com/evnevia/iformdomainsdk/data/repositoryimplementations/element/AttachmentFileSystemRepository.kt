/*
 * Writes an attachment stream into the user's attachment directory under a file name parsed from
 * its link, and returns the file's absolute path, or the original link when no name can be parsed.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.domain.media.writeInputStreamToFile
import com.evnevia.iformdomainsdk.domain.repository.element.AttachmentRepository
import java.io.File
import okio.BufferedSource

internal class AttachmentFileSystemRepository(private val userAttachmentDir: File): AttachmentRepository {

    override suspend fun save(pair: Pair<String, BufferedSource>): String {
        val fileName = MediaUrlParser.parseFileNameFromAttachmentLink(pair.first)
        return try {
            // When the parsed name is empty nothing is written, and the caller gets the link back
            // exactly as given.
            if (fileName.isNotEmpty()) {
                val attachmentFile = File(userAttachmentDir, fileName)
                attachmentFile.writeInputStreamToFile(pair.second.inputStream())
                // The source is closed in every branch, whether or not the write succeeds.
                attachmentFile.absolutePath
            } else pair.first
        } finally {
            pair.second.close()
        }
    }
}
