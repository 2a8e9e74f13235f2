/*
 * Builds and at once performs the post-processing sync step. A PostProcessRecordsUseCase combines
 * a per-record post-processing use case built from the application context and credentials, SQL
 * repositories for post-processing, records and pages, a record-deletion use case, the caller's
 * callback and the IO dispatcher. PostProcessingSyncStep wraps that use case, and perform() runs
 * immediately.
 */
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
 * The page repository is opened with getDatabase(), while the post-processing and record
 * repositories and the deletion use case get getWriteableDatabase(). Deletion also receives the
 * media folder and package name, so removing a record can reach its media files.
 */
internal suspend fun postProcessingSuspend(
    username: String,
    password: String,
    server: String,
    callback: PostProcessingCallback
) = PostProcessingSyncStep(
    useCase = PostProcessRecordsUseCase(
        postProcessRecordUseCase = UseCasesFactoryImp.createPostProcessRecordUseCase(
            context = EMApplication.getInstance().applicationContext,
            username = username,
            password = password,
            server = server
        ),
        postProcessingLocalRepository = PostProcessingSqlRepository(EMApplication.getWriteableDatabase()),
        recordLocalRepository = RecordSqlRepository(EMApplication.getWriteableDatabase()),
        pageLocalRepository = PageSqlRepository(userDatabase = EMApplication.getDatabase()),
        deleteLocalRecordUseCase = UseCasesFactoryImp.createDeleteRecordUseCase(
            userDatabase = EMApplication.getWriteableDatabase(),
            mediaDirectory = EMApplication.getMediaFolder(),
            packageName = Constants.PACKAGE_NAME
        ),
        postProcessingCallback = callback,
        ioDispatcher = Dispatchers.IO
    )
).perform()
