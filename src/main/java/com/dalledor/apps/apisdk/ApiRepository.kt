package com.dalledor.apps.apisdk

import com.google.gson.JsonElement

interface ApiRepository {
    suspend fun post(url: String, data: JsonElement): ApiResponse<String>
}
