/*
 * Copies a file into the device's public Pictures collection as a PNG named from a prefix and a
 * timestamp from the injected clock. The work runs on the IO dispatcher. On Android Q and later
 * the entry is inserted through MediaStore and written through its content URI, while older
 * versions write straight into the public Pictures directory. File-not-found and other IO errors
 * are printed and swallowed, so callers get no failure signal.
 */
package com.evnevia.iform.apps.commonresources.filerepository

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.time.Clock
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidFileRepository(private val context: Context, private val clock: Clock = Clock.systemDefaultZone()) : FileRepository {
    override suspend fun saveMediaToExternalStorage(file: File, prefix: String) {
        withContext(Dispatchers.IO) {
            try {
                val formatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
                // Gives names of the form prefix_yyyyMMdd_HHmmss.png, so two saves with the same
                // prefix within one second get the same name.
                val fileName = "${prefix}_${formatter.format(LocalDateTime.now(clock))}.png"

                var fileOutputStream: OutputStream? = null

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = context.contentResolver
                    val contentValues = ContentValues(4).apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }

                    val imageUri = resolver.insert(
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        contentValues
                    )
                    // Stays null if the insert returns no URI, and then the copy below is skipped
                    // without any error.
                    fileOutputStream = imageUri?.let { resolver.openOutputStream(it) }
                } else {

                    val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    if (!imagesDir.exists()) {
                        // If the directory cannot be created, FileOutputStream throws
                        // FileNotFoundException, which the catch below prints.
                        imagesDir.mkdir()
                    }
                    val image = File(imagesDir, fileName)
                    fileOutputStream = FileOutputStream(image)
                }

                fileOutputStream?.use { outputStream ->
                    file.inputStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                    outputStream.flush()
                }
            } catch (e: FileNotFoundException) {
                println(e)
            } catch (e: IOException) {
                println(e)
            }
        }
    }

}
