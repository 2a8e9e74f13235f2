/*
 * Local persistence contract for page group details: Save takes a list and yields an Integer, and
 * a suspending delete takes a list of page group ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.pagegroup

import com.evnevia.iformdomainsdk.domain.repository.Save
import com.evnevia.iformdomainsdk.domain.repository.userheader.PageGroupDetail

interface PageGroupLocalRepository : Save<List<PageGroupDetail>, Int> {

    suspend fun deletePageGroupsNotAssigned(pageGroupIdParams: List<Long>)
}
