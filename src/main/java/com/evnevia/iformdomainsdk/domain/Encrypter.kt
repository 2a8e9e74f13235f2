/*
 * Returns the data encrypted with an RSA key, both given as strings.
 */
package com.evnevia.iformdomainsdk.domain

interface Encrypter {
    fun encryptDataRsa(rsaKey: String, data: String): String
}
