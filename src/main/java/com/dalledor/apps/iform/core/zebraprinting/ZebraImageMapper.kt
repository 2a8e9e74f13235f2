/*
 * Builds printer-ready images for each parsed image entry from the record data on the current
 * page. Each entry is matched to a page element by column name. That element's primaryKey is used
 * to look up the value in data, and the value is then normalised to a Bitmap of the requested
 * size.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color

import com.zebra.sdk.graphics.internal.ZebraImageAndroid
import com.dalledor.apps.iform.core.data.ZCBitmap
import com.dalledor.apps.iform.core.data.ZCElement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZebraImageMapper(
  private val elementsOnPage: List<ZCElement>,
  private val data: Map<Long, Any?>,
  private val imageInfoList: List<ZebraImageInfo>) {

  private fun createBitmap(bytes: ByteArray, imageInfo: ZebraImageInfo): Bitmap {
    // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, and
    // that null then reaches scaleImage.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    return scaleImage(bitmap, imageInfo.width, imageInfo.height)
  }

  private fun scaleImage(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
    // Drawing onto a white-filled copy turns transparent pixels white before scaling, so they do
    // not print as black or undefined areas.
    val result = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
    val canvas = Canvas(result)
    canvas.drawColor(Color.WHITE)
    canvas.drawBitmap(bitmap, 0f, 0f, null)
    // With filtering off, scaling uses nearest-neighbour sampling, which keeps edges hard. The
    // aspect ratio is not preserved: a 400x100 image mapped to 200,200 is stretched.
    return Bitmap.createScaledBitmap(result, newWidth, newHeight, false)
  }

  suspend fun map(): List<Pair<String, ZebraImageAndroid>> = withContext(Dispatchers.Default) {
    val zebraImages = mutableListOf<Pair<String, ZebraImageAndroid>>()

    imageInfoList.forEach { imageInfo ->
      val elementForImage = elementsOnPage.find { it.name == imageInfo.columnName }

      elementForImage?.let { zcElement ->
        data[zcElement.primaryKey]?.let { imageData ->

          when (imageData) {
            is Bitmap -> {
              zebraImages.add(imageInfo.imageFileName to ZebraImageAndroid(scaleImage(imageData, imageInfo.width, imageInfo.height)))
            }
            is ByteArray -> {
              zebraImages.add(imageInfo.imageFileName to ZebraImageAndroid(createBitmap(imageData, imageInfo)))
            }
            is ZCBitmap -> {
              zebraImages.add(imageInfo.imageFileName to ZebraImageAndroid(scaleImage(imageData.imageBitmap, imageInfo.width, imageInfo.height)))
            }
            else -> {
              // A value of any other type aborts the whole mapping, not just this entry.
              throw UnsupportedOperationException("Not valid format")
            }
          }
        }
      }
    }

    zebraImages
  }
}
