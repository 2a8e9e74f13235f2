/*
 * Local store for user group details: Save takes a list and yields an Integer, and a suspending
 * delete takes a list of user group ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.usergroup;

import com.evnevia.iformdomainsdk.domain.repository.Save;
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserGroupDetail;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface UserGroupLocalRepository extends Save<List<? extends UserGroupDetail>, Integer> {

    Object deleteUserGroupsNotAssigned(List<Long> userGroupIds, Continuation<? super Unit> continuation);
}
