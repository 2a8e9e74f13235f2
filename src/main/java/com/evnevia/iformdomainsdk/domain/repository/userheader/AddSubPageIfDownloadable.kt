/*
 * Queues a sub page id when shouldDownload accepts its "ZCPage" version.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import java.util.concurrent.ConcurrentLinkedQueue

internal suspend fun UserHeaderProcessingUseCase.addSubPageIfDownloadable(
    page: SubPage,
    subPages: ConcurrentLinkedQueue<Long>
) {
    if (decisionMaker.shouldDownload(
            page.version,
            page.pageId,
            "ZCPage"
        )
    ) {
        // The queue accepts adds from several threads at once.
        subPages.add(page.pageId)
    }
}
