/*
 * Suspending DAO query for the dynamic attributes of one element within one record, keyed by both
 * ids.
 */
package com.dalledor.apps.iform.core.repositories.elementattributes

import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute

interface ElementAttributeDao {
    suspend fun getElementAttributes(recordId: Long, elementId: Long): List<DynamicAttribute>
}
