/*
 * Builds the device auth key sent with logout requests by encrypting a short device-and-time
 * string with an RSA public key bundled as a raw resource.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout

import android.util.Base64

import com.evnevia.iformdomainsdk.R
import com.evnevia.iformdomainsdk.data.Iform

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

import javax.crypto.Cipher

object KeyGenerator {
  // Encrypts the first six characters of the device id plus the current GMT time
  // with the bundled public key; returns null if anything fails.
  fun generateDeviceAuthKey(deviceId: String): String? {
    // This check sits outside the try, so a missing context throws IllegalArgumentException
    // instead of returning null.
    if (Iform.context == null)
      throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
    val context = Iform.context!!

    try {
      // Null resources fall through to the elvis and return null; otherwise the block always
      // returns.
      context.resources?.let { resources ->
        val resourceStream = resources.openRawResource(R.raw.exzact_license_public)
        // At most 1024 bytes of the key resource are taken, in a single read.
        val encodedKey = ByteArray(1024)
        resourceStream.use { it.read(encodedKey) }
        val keySpec = X509EncodedKeySpec(encodedKey)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        val cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm:ss a", Locale.US)
        // An id shorter than six characters throws here and the catch returns null; a time of
        // 14:05:09 GMT is written as 2:05:09 PM after the date.
        val dataPayload = deviceId.substring(0, 6) + "-" + formatter.format(Instant.now().atZone(ZoneId.of("GMT")))
        return Base64.encodeToString(
          cipher.doFinal(dataPayload.toByteArray()),
          Base64.DEFAULT
        )
      } ?: return null
    } catch (e: Exception) {
      return null
    }
  }
}
