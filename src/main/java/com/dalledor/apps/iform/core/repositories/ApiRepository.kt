/*
 * Suspending lookup of option list dependencies by code and id, returning a JsonArray inside an
 * ApiResponse.
 */
package com.dalledor.apps.iform.core.repositories

import com.google.gson.JsonArray

interface ApiRepository {
    suspend fun getOptionListDependencies(code: String, id: Long): ApiResponse<JsonArray>
}
