/*
 * Repository contract that saves a Bitmap under a given file name in a suspend call.
 */
package com.dalledor.apps.iform.core.repositories.filerepository

import android.graphics.Bitmap

interface FileRepository {
    suspend fun saveBitmap(bitmap: Bitmap, fileName: String)
}
