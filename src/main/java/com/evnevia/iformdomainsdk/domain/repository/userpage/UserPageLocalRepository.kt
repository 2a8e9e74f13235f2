/*
 * Local store for user page details: Save takes a list and yields an Integer, and a suspending
 * delete takes a list of user page ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.userpage

import com.evnevia.iformdomainsdk.domain.repository.Save
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserPageDetail

interface UserPageLocalRepository : Save<List<UserPageDetail>, Int> {

    suspend fun deleteUserPagesNotAssigned(userPageIds: List<Long>)
}
