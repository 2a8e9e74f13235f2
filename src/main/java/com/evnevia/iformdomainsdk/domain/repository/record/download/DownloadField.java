/*
 * Turns a downloaded JSON element into a FieldValue wrapped in a LocalResponse; the nested Factory
 * builds instances from a long id, an int type and a boolean flag.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download;

import com.google.gson.JsonElement;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue;

import kotlin.coroutines.Continuation;

public interface DownloadField {

    public interface Factory {
        DownloadField createDownloadField(long id, int type, boolean flag);
    }

    Object getValue(JsonElement jsonElement, Continuation<? super LocalResponse<? extends FieldValue>> continuation);
}
