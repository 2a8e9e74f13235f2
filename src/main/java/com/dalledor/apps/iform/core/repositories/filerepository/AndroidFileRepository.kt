package com.dalledor.apps.iform.core.repositories.filerepository

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.threeten.bp.Clock
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * File repository for Android environment
 *
 * @param context Application context for dealing with file system
 * @param clock Clock for file name stamping
 */
class AndroidFileRepository(
    private val context: Context,
    private val clock: Clock
) : FileRepository {
    /**
     * Saves a [Bitmap] to file system as a PNG named with the given prefix and a timestamp
     *
     * @param bitmap Image to be saved
     * @param prefix Prefix to be stamped on the file name
     */
    override suspend fun saveBitmap(bitmap: Bitmap, prefix: String) {
        // File and MediaStore writes block, so the whole save runs on the IO dispatcher instead of
        // the caller's thread.
        withContext(Dispatchers.IO) {
            // open file stream
            var fOut: OutputStream? = null

            try {
                // prepare file name for saving
                val formatter =
                    DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")

                // The name is built from the injected clock, so a prefix "sig" at 14:05:09 on the
                // first of March gives "sig_20xx0301_140509.png"; two saves within one second get
                // the same name.
                val fixedName = "${prefix}_" + LocalDateTime.now(clock).format(formatter) + ".png"

                // if pre API 29 use File
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                    // create dir if not exists
                    val file =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    // Only the Pictures directory itself is created here, and the result of mkdir
                    // is not checked.
                    if (!file.exists())
                        file.mkdir()

                    // write to file
                    val image = File(file, fixedName)
                    // Before API 29 the PNG goes straight into the public Pictures directory
                    // through a plain file stream.
                    fOut = FileOutputStream(image)

                } else { // if API 29+ use scoped storage

                    // Create a ContentValues object.
                    val contentValues = ContentValues(4)
                    // From API 29 on, the image is registered with MediaStore under Pictures by
                    // display name and MIME type, and the provider places the file.
                    contentValues.apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, fixedName)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }

                    // The insert returns null when the provider cannot create the entry, in which
                    // case no stream is opened and nothing is written.
                    val uri: Uri? = context.contentResolver.insert(
                        MediaStore.Images.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY
                        ), contentValues
                    )

                    // assign output stream
                    if (uri != null) {
                        fOut = context.contentResolver.openOutputStream(uri)
                    }
                }

                // save compressed bitmap
                fOut?.use {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    it.flush()
                    // The stream is closed by use, also when compress or flush throws.
                }

            } catch (ex: FileNotFoundException) {
                // Write failures are logged and swallowed, so callers never learn whether the
                // image was saved.
                Timber.e(ex)
            } catch (ex: IOException) {
                Timber.e(ex)
            }
        }
    }
}
