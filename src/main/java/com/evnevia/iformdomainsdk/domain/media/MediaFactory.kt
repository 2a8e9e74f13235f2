/*
 * Chooses the Media implementation for the given download params, using the default use case
 * factory unless another one is passed.
 */
package com.evnevia.iformdomainsdk.domain.media

import com.evnevia.iformdomainsdk.data.UseCasesFactoryImp
import com.evnevia.iformdomainsdk.domain.UseCasesFactory

interface MediaFactory {

    fun getMedia(params: MediaDownloadParams, useCasesFactory: UseCasesFactory = UseCasesFactoryImp): Media
}
