/*
 * Local user store: Save takes a list of User and yields an Integer, plus suspending calls that
 * delete users by a list of ids and fetch one user's name.
 */
package com.evnevia.iformdomainsdk.domain.repository.user;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface UserLocalRepository extends Save<List<? extends User>, Integer> {

    Object deleteUsersNotAssigned(List<Long> userIds, Continuation<? super Unit> continuation);

    Object getUserName(long userId, Continuation<? super String> continuation);
}
