/*
 * Carries the MULTIPHOTOLIMIT setting as an Int read from JSON by Gson.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Configuration(
@Expose @SerializedName("MULTIPHOTOLIMIT")
val multiphotolimit: Int
)
