/*
 * Returns true only when the given version is strictly newer than the stored user's, so equal
 * versions skip the download.
 */
package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.repositories.user.UserRepository

internal suspend fun shouldDownloadUserSuspend(
    userRepository: UserRepository,
    id: Long,
    version: Int
): Boolean = version > userRepository.getUser(id).version
