/*
 * Reads image slot descriptions from either a free-text string or a script array and turns them
 * into ZebraImageInfo entries. Both input kinds are first reduced to a list of comma-separated
 * entry strings, and one shared loop then converts each string. Any other input type, including
 * null, yields an empty list.
 */
package com.dalledor.apps.iform.core.zebraprinting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mozilla.javascript.NativeArray

class ZebraImageDataParser(private val imageInfoInput: Any?) {

  // Each entry has the form "columnName,imageFileName,width,height"
  suspend fun parse(): List<ZebraImageInfo> = withContext(Dispatchers.Default) {
    val imageInfoStringList = mutableListOf<String>()
    val imageInfoList = mutableListOf<ZebraImageInfo>()

    when (imageInfoInput) {
      is String -> {
        // Only the first space-separated token starting with ZEBRA_IMAGE_INFO is used, so an entry
        // value containing a space is cut at that space.
        if (imageInfoInput.contains("ZEBRA_IMAGE_INFO")) {
          val imageInfoString =
            imageInfoInput.split(" ").find { it.startsWith("ZEBRA_IMAGE_INFO") }

          imageInfoString?.let {
            // A marker token without "=" adds nothing. For example,
            // "ZEBRA_IMAGE_INFO=sig,sig.png,200,100;logo,logo.png,50,50" gives two entries.
            val eqIndex = it.indexOf("=")
            if (eqIndex > -1) {
              val valuesStartIndex = eqIndex + 1
              val imageInfoValues = it.substring(valuesStartIndex)
              imageInfoStringList.addAll(imageInfoValues.split(";"))
            }
          }
        }
      }
      is NativeArray -> {
        // Each array element becomes an entry string through toString.
        imageInfoInput.forEach {
          imageInfoStringList.add(it.toString())
        }
      }
    }

    // An entry with fewer than four fields throws IndexOutOfBoundsException, and a non-integer
    // size throws NumberFormatException, so one bad entry fails the whole parse.
    imageInfoStringList.forEach { imageInfoString ->
      val imageInfoStringSplit = imageInfoString.split(",")
      imageInfoList.add(
        ZebraImageInfo(
          columnName = imageInfoStringSplit[0],
          imageFileName = imageInfoStringSplit[1],
          width = imageInfoStringSplit[2].toInt(),
          height = imageInfoStringSplit[3].toInt()
        )
      )
    }

    imageInfoList
  }
}
