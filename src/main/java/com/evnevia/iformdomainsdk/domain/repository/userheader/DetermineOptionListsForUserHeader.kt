/*
 * Forwards the header to determineOptionLists and returns its result unchanged.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal suspend fun UserHeaderProcessingUseCase.determineOptionListsForUserHeader(header: UserHeader) =
    determineOptionLists(header)
