/*
 * Local store for user group details: Save takes a list and yields an Integer, and a suspending
 * delete takes a list of user group ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.usergroup

import com.evnevia.iformdomainsdk.domain.repository.Save
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserGroupDetail

interface UserGroupLocalRepository : Save<List<UserGroupDetail>, Int> {

    suspend fun deleteUserGroupsNotAssigned(userGroupIds: List<Long>)
}
