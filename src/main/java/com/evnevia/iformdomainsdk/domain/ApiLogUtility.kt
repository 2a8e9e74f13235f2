/*
 * Returns true only for a non-null method carrying the ApiLog annotation.
 */
package com.evnevia.iformdomainsdk.domain

import java.lang.reflect.Method

object ApiLogUtility {
    fun shouldLog(method: Method?): Boolean = method?.isAnnotationPresent(ApiLog::class.java) == true
}
