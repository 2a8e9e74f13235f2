/*
 * Local user store: Save takes a list of User and yields an Integer, plus suspending calls that
 * delete users by a list of ids and fetch one user's name.
 */
package com.evnevia.iformdomainsdk.domain.repository.user

import com.evnevia.iformdomainsdk.domain.repository.Save

interface UserLocalRepository : Save<List<User>, Int> {

    suspend fun deleteUsersNotAssigned(userIds: List<Long>)

    suspend fun getUserName(userId: Long): String
}
