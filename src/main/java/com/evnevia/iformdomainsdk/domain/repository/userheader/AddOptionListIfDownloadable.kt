/*
 * Appends an option list id to the shared queue when shouldDownload accepts its version under the
 * "ZCOptionList" kind.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import java.util.concurrent.ConcurrentLinkedQueue

internal suspend fun UserHeaderProcessingUseCase.addOptionListIfDownloadable(
    optionList: OptionList,
    optionLists: ConcurrentLinkedQueue<Long>
) {
    if (decisionMaker.shouldDownload(
            optionList.version,
            optionList.id,
            "ZCOptionList"
        )
    ) {
        // The queue keeps repeated ids.
        optionLists.add(optionList.id)
    }
}
