/*
 * Forwards the header to determineRecordAssignments and returns its result unchanged.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal suspend fun UserHeaderProcessingUseCase.determineRecordAssignmentsForUserHeader(header: UserHeader) =
    determineRecordAssignments(header)
