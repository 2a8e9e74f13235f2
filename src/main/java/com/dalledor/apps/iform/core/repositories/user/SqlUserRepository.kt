package com.dalledor.apps.iform.core.repositories.user

import com.dalledor.apps.iform.core.data.ZCUser

/**
 * User repository operating on SQL
 *
 * @param userDao User Dao for SQLite
 */
class SqlUserRepository(private val userDao: UserDao) : UserRepository {
    /**
     * Returns the stored user whose [username] corresponds to the parameter given.
     *
     * @param username Username of the target profile.
     *
     * @return A user profile.
     */

    override suspend fun getUser(username: String): ZCUser = userDao.getUser(username)

    /**
     * Returns the stored user whose [id] corresponds to the parameter given.
     *
     * @param id Id of the target profile.
     * @return A user profile.
     */
    override suspend fun getUser(id: Long): ZCUser = userDao.getUser(id)

}
