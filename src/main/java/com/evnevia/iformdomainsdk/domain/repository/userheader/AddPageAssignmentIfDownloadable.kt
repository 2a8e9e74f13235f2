/*
 * Records a page assignment for download when shouldDownload accepts its version and page id as a
 * "ZCPage".
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal suspend fun UserHeaderProcessingUseCase.addPageAssignmentIfDownloadable(
    assignment: PageAssignment,
    pageAssignments: MutableSet<Long>,
    pagesToDownload: MutableSet<Long>
) {
    if (decisionMaker.shouldDownload(
            assignment.version,
            assignment.pageId,
            "ZCPage"
        )
    ) {
        // Both sets get the same page id.
        pageAssignments.add(assignment.pageId)
        pagesToDownload.add(assignment.pageId)
    }
}
