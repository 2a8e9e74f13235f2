/*
 * A callback with one method, onComplete, handed a FormData of any type argument.
 */
package com.evnevia.iform.apps.elements;

import com.evnevia.iform.apps.commonresources.FormData;

public interface CompletionListener {

    void onComplete(FormData<?> formData);

}
