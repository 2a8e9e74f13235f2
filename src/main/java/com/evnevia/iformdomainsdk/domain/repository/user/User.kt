/*
 * Holds one user read from JSON, with Gson mapping the snake_case keys to fields and keeping
 * is_active and is_group as Int rather than Boolean. profileId and version have no serialization
 * annotations and are set locally, with version defaulting to -1.
 */
package com.evnevia.iformdomainsdk.domain.repository.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class User(
    @Expose
    @field:SerializedName("id")
    val id: Long,
    @Expose
    @field:SerializedName("username")
    val username: String,
    @Expose
    @field:SerializedName("is_active")
    val isActive: Int,
    @Expose
    @field:SerializedName("heartbeat")
    val heartbeat: String,
    @Expose
    @field:SerializedName("is_group")
    val isGroup: Int,
    @Expose
    @field:SerializedName("first_name")
    val firstName: String,
    @Expose
    @field:SerializedName("last_name")
    val lastName: String,
    @Expose
    @field:SerializedName("email")
    val email: String,
    var profileId: Long,
    var version: Int = -1)
