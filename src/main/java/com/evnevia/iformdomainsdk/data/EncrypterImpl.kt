/*
 * Encrypts a string with an RSA public key that is given as Base64-encoded X.509 bytes, and
 * returns the ciphertext as Base64 text.
 */
package com.evnevia.iformdomainsdk.data

import android.util.Base64

import com.evnevia.iformdomainsdk.domain.Encrypter

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

object EncrypterImpl : Encrypter {

    override fun encryptDataRsa(rsaKey: String, data: String): String {
        // If either the key or the data is empty, the input data is returned unchanged.
        var finalData = data
        try {
            if (rsaKey.isNotEmpty() && data.isNotEmpty()) {
                // The key text is Base64-decoded into the DER bytes that X509EncodedKeySpec
                // expects.
                val keyBytes = android.util.Base64.decode(rsaKey.toByteArray(), android.util.Base64.DEFAULT)
                val spec = X509EncodedKeySpec(keyBytes)
                val keyFactory = KeyFactory.getInstance("RSA")
                val publicKey = keyFactory.generatePublic(spec)
                // Get Cipher Instance
                val cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING")
                // Initialize Cipher for ENCRYPT_MODE
                cipher.init(Cipher.ENCRYPT_MODE, publicKey)
                // Encrypt the data
                val earlyEncrptionByte = cipher.doFinal(data.toByteArray())
                // Base64.DEFAULT inserts line breaks into the encoded ciphertext.
                finalData = android.util.Base64.encodeToString(earlyEncrptionByte, android.util.Base64.DEFAULT)
            }
        } catch (e: Exception) { finalData = "" }
        // Any failure, such as a malformed key or data longer than OAEP allows for the key size,
        // makes the result an empty string.
        return finalData
    }
}
