/*
 * Builds one ProcessedHeaderData from a UserHeader by running the use case's determine steps as
 * concurrent child coroutines of the caller's scope. The company info download finishes before any
 * of them starts. Page and record assignment work runs on the use case's default dispatcher, while
 * the rest inherit the scope's context.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.executeHeader(useCase: UserHeaderProcessingUseCase, params: UserHeader): ProcessedHeaderData {
    val companyInfoDownloaded = useCase.decisionMaker.downloadCompanyInfo(params.profile.version, params.profile.id)

    val pageListsAsync = async(useCase.defaultDispatcher) { useCase.determinePages(params) }
    val optionListsAsync = async { useCase.determineOptionLists(params) }
    val assignedRecordsAsync = async(useCase.defaultDispatcher) { useCase.determineRecordAssignments(params) }
    val usersAsync = async { useCase.determineUsers(params) }
    val userPagesAsync = async { useCase.determineUserPages(params) }
    val userGroupsAsync = async { useCase.determineUserGroups(params) }
    val pageGroupsAsync = async { useCase.determinePageGroups(params) }

    // The users result is awaited first and carries two lists
    val users = usersAsync.await()

    // Each remaining result is awaited in argument order, so a failure in any child surfaces here.
    // A null recordAssignments is passed on as an empty list.
    return ProcessedHeaderData(params.userId,
        params.userVersion,
        params.profile,
        pageListsAsync.await(),
        companyInfoDownloaded,
        optionListsAsync.await(),
        assignedRecordsAsync.await(),
        params.recordAssignments ?: emptyList(),
        users.first,
        users.second,
        Counts(userPagesAsync.await(),
            userGroupsAsync.await(),
            pageGroupsAsync.await()),
        params.configuration)
}
