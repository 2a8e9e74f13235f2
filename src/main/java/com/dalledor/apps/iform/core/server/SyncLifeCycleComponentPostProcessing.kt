package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.UseCasesFactoryImp
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.postprocessing.PostProcessingSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.RecordSqlRepository
import com.evnevia.iformdomainsdk.domain.repository.PostProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessRecordsUseCase
import com.evnevia.iformdomainsdk.domain.syncstep.PostProcessingSyncStep
import kotlinx.coroutines.Dispatchers

/**
 * Builds one post-processing step and runs it at once; progress is reported only through callback.
 */
internal suspend fun postProcessing(
    username: String,
    password: String,
    server: String,
    callback: PostProcessingCallback
) = PostProcessingSyncStep(
    postProcessRecordsUseCase = PostProcessRecordsUseCase(
        apiUseCase = UseCasesFactoryImp.createPostProcessRecordUseCase(
            context = EMApplication.getInstance().applicationContext,
            username = username,
            password = password,
            server = server
        ),
        postProcessingRepository = PostProcessingSqlRepository(EMApplication.getWriteableDatabase()),
        recordRepository = RecordSqlRepository(EMApplication.getWriteableDatabase()),
        pageRepository = PageSqlRepository(database = EMApplication.getDatabase()),
        deleteRecordsById = UseCasesFactoryImp.createDeleteRecordUseCase(
            database = EMApplication.getWriteableDatabase(),
            mediaFolder = EMApplication.getMediaFolder(),
            packageName = Constants.PACKAGE_NAME
        ),
        callback = callback,
        ioDispatcher = Dispatchers.IO
    )
).perform()
