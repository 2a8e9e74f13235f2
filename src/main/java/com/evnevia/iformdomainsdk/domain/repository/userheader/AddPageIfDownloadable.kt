/*
 * Marks an assigned page for download when shouldDownload accepts its version and page id under
 * "ZCPage".
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal suspend fun UserHeaderProcessingUseCase.addPageIfDownloadable(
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
        // The id enters both sets together.
        pageAssignments.add(assignment.pageId)
        pagesToDownload.add(assignment.pageId)
    }
}
