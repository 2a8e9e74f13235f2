/*
 * Maps logout params to the request body, adding the device auth key, which may be null.
 */
@file:JvmName("UserLogoutApiRepositoryKt")

package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout

import com.evnevia.iformdomainsdk.domain.LogoutParams

fun LogoutParams.toLogoutRequestBody(): UserLogoutRequestBody =
  UserLogoutRequestBody(deviceId, KeyGenerator.generateDeviceAuthKey(deviceId))
