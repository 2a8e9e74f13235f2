/*
 * Turns one stored form value into an UploadFieldBody: subclasses supply getValue, and
 * toUploadFieldBody pairs that value with the element id.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.domain.Encrypter

abstract class UploadField(protected val elementId: Long,
                           protected val encrypt: Boolean,
                           protected val valueTxt: String?,
                           protected val valueNum: Double?) {
    abstract suspend fun getValue(): String

    suspend fun toUploadFieldBody(publicKey: String?, encrypter: Encrypter): UploadFieldBody {
        val elementIdStr = elementId.toString()

        // RSA encryption runs only when this field requires it and a key is given; otherwise the
        // plain value is sent.
        val valueStr = if (encrypt && publicKey != null) {
            encrypter.encryptDataRsa(publicKey, getValue())
        } else getValue()

        return UploadFieldBody(elementIdStr, valueStr)
    }
}
