/*
 * Local persistence contract for page group details: Save takes a list and yields an Integer, and
 * a suspending delete takes a list of page group ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.pagegroup;

import com.evnevia.iformdomainsdk.domain.repository.Save;
import com.evnevia.iformdomainsdk.domain.repository.userheader.PageGroupDetail;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PageGroupLocalRepository extends Save<List<? extends PageGroupDetail>, Integer> {

    Object deletePageGroupsNotAssigned(List<Long> pageGroupIdParams, Continuation<? super Unit> continuation);
}
