/*
 * Suspending DAO lookups of one user, overloaded to search by user name or by numeric user id.
 */
package com.dalledor.apps.iform.core.repositories.user

import com.dalledor.apps.iform.core.data.ZCUser

interface UserDao {

    suspend fun getUser(userName: String): ZCUser
    suspend fun getUser(userId: Long): ZCUser


}
