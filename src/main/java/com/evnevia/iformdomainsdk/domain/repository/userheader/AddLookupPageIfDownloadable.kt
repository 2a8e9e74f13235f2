/*
 * Queues a lookup page's id when shouldDownload accepts its version as a "ZCPage".
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

internal suspend fun UserHeaderProcessingUseCase.addLookupPageIfDownloadable(
    page: LookupPage,
    pagesToDownload: MutableSet<Long>
) {
    if (decisionMaker.shouldDownload(
            page.version,
            page.pageId,
            "ZCPage"
        )
    ) {
        // The set ignores duplicate ids.
        pagesToDownload.add(page.pageId)
    }
}
