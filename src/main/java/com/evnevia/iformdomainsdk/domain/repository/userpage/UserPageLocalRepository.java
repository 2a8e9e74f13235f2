/*
 * Local store for user page details: Save takes a list and yields an Integer, and a suspending
 * delete takes a list of user page ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.userpage;

import com.evnevia.iformdomainsdk.domain.repository.Save;
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserPageDetail;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface UserPageLocalRepository extends Save<List<? extends UserPageDetail>, Integer> {

    Object deleteUserPagesNotAssigned(List<Long> userPageIds, Continuation<? super Unit> continuation);
}
