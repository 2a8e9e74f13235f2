/*
 * Wraps a downloaded number of seconds in a JSON string that describes one inactive timer holding
 * that many seconds, keyed by this element's id. Any non-numeric input yields a null value.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

class TimerDownloadField(private val elementId: Long): DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if(element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
            val timerObj = JsonObject()
            timerObj.addProperty("timeInSeconds", element.asJsonPrimitive.asDouble)
            timerObj.addProperty("isActive", false)
            timerObj.addProperty("startOnOpen", false)
            timerObj.addProperty("startTime", -1)

            val timers = JsonObject()
            // The key is the element id as text. For id 42 and input 90, the stored string is
            // {"42":{"timeInSeconds":90.0,"isActive":false,"startOnOpen":false,"startTime":-1}}.
            timers.add("$elementId", timerObj)
            
            return LocalResponse.Success(FieldValue.StringValue(timers.toString(), 11))
        }
        
        return LocalResponse.Success(FieldValue.NullValue)
    }
}
