/*
 * Forwards the header to determinePageGroups and returns its result unchanged.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal suspend fun UserHeaderProcessingUseCase.determinePageGroupsForUserHeader(header: UserHeader) =
    determinePageGroups(header)
