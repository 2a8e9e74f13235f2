/*
 * Repository lookups of one user in suspend calls, overloaded to search by user name or by numeric
 * id.
 */
package com.dalledor.apps.iform.core.repositories.user

import com.dalledor.apps.iform.core.data.ZCUser

interface UserRepository {
    suspend fun getUser(username: String): ZCUser
    suspend fun getUser(id: Long): ZCUser
}
