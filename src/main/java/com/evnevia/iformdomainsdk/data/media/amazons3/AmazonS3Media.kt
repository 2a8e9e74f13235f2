/*
 * Exposes a download source as a Media: download runs the wrapper's get on the given dispatcher
 * and returns its LocalResponse unchanged. The companion object recognizes and parses reference
 * ids that carry AWS_KEY and AWS_SECRET fields. isS3Attachment only looks for the two names as
 * substrings, while parseAwsCredentials parses JSON, so a string can pass the first check and
 * still yield null from the second.
 */
package com.evnevia.iformdomainsdk.data.media.amazons3

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okio.BufferedSource

class AmazonS3Media (
    wrapper: Get<Unit, LocalResponse<BufferedSource>>
) : Media {
    private val wrapper: Get<Unit, LocalResponse<BufferedSource>>

    init {
        this.wrapper = wrapper
    }

    /**
     * Download and return the file through the wrapper
     */
    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        return withContext(dispatcher) {
            val wrapperResult: LocalResponse<BufferedSource> = wrapper.get(Unit)
            wrapperResult
        }
    }

    companion object {
        const val AWS_KEY = "AWS_KEY"
        const val AWS_SECRET = "AWS_SECRET"
        /**
         * A null id gives false; the names may appear anywhere in the string, not only as JSON
         * keys.
         */
        fun isS3Attachment(referenceId: String?): Boolean {
            return referenceId != null && referenceId.contains(
                AWS_KEY
            ) && referenceId.contains(
                AWS_SECRET
            )
        }

        /**
         * Returns null when the text is not valid JSON (the JsonParseException is swallowed) or
         * when either field is absent.
         */
        fun parseAwsCredentials(referenceId1: String): Pair<String, String>? {
            try {
                val jsonObject =
                    Gson().fromJson(referenceId1, JsonObject::class.java)
                if (jsonObject.has(AWS_KEY) && jsonObject.has(
                        AWS_SECRET
                    )
                ) {
                    // For {"AWS_KEY":"a","AWS_SECRET":"b"} this returns Pair("a", "b"), so first
                    // is the key and second is the secret.
                    return Pair(jsonObject[AWS_KEY].asString, jsonObject[AWS_SECRET].asString)
                }
            } catch (jsonError: JsonParseException) {

            }
            return null
        }
    }
}
