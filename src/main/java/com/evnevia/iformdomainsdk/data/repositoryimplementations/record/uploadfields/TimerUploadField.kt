/*
 * Reads a timer field's elapsed time from JSON text keyed by this field's element id and sends
 * that entry's "timeInSeconds" as text; without text a number is sent as Double.toString, and
 * anything else gives "".
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.record.UploadField

class TimerUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?
) : UploadField(elementId, required, valueTxt, valueNum) {
    override suspend fun getValue(): String {
        if (valueTxt != null) {
              try {
                  val keySet = elementId.toString()
                  val jsonTxt = Gson().fromJson(valueTxt, JsonObject::class.java)
                  // Example: element 42 with {"42":{"timeInSeconds":90}} gives "90"; a missing
                  // key, a non-object entry or a parse failure falls through to "".
                  if (jsonTxt.has(keySet)) {
                      val jsonElementRecord = jsonTxt.get(keySet) as JsonObject
                      val timeElement = jsonElementRecord.get("timeInSeconds") as JsonElement
                      return timeElement.asString
                  }
              } catch (exception: Exception) {
                  println(exception)
              }


        } else {
            if(valueNum != null)
                return valueNum.toString()
        }
        return ""
    }

}
