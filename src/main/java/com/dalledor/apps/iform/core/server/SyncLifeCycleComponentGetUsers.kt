/*
 * Forwards the user-download step to SyncStepHelper.downloadUsers and appends the writable
 * database. The current user's id and version, the user ids and the user groups given as User
 * objects pass through unchanged.
 */
package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.user.User

internal suspend fun getUsersSuspend(
    username: String,
    password: String,
    server: String,
    profileId: Long,
    currentUserId: Long,
    currentUserVersion: Int,
    userIds: List<Long>,
    userGroupsAsUsers: List<User>
) = SyncStepHelper.downloadUsers(
    username, password,
    server, profileId, currentUserId, currentUserVersion,
    userIds, userGroupsAsUsers, EMApplication.getWriteableDatabase()
)
