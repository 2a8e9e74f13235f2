/*
 * Gson body for logout requests, serialized under the snake_case names given in SerializedName.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserLogoutRequestBody(

  @Expose
  @SerializedName("device_id")
  val deviceId: String,

  @Expose
  @SerializedName("device_auth_key")
  val deviceAuthKey: String?
)
