/*
 * Exposes each sync step of the domain layer as one suspend function on a stateless singleton.
 * Callers pass server settings, a session token, open SQLCipher databases and directories, and get
 * back the step's result. Every function first reads Iform.context and throws
 * IllegalArgumentException if it is null, so Iform.init must run before any call here. It then
 * asks the injected UseCasesFactory (UseCasesFactoryImp by default) for the network and processing
 * use cases, builds any SQL or file-system repositories directly, hands everything to the matching
 * SyncStep and returns what its perform() yields. The object keeps no fields, and the order in
 * which steps run is left to the caller.
 */
package com.evnevia.iformdomainsdk.data

import com.google.gson.JsonArray
import com.evnevia.iformdomainsdk.data.repositoryimplementations.datafield.DatafieldSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.lookupheader.LookupApiSqliteHelper
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.MediaFileSystemRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.postprocessing.PostProcessingSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.RecordSqlRepository
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.UseCasesFactory
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.LookupCallback
import com.evnevia.iformdomainsdk.domain.repository.PostProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.RecordUploadCallback
import com.evnevia.iformdomainsdk.domain.repository.TotalToProcessCallback
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.UploadMediaResponse
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessRecordsUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadAndProcessRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecordsResponse
import com.evnevia.iformdomainsdk.domain.repository.record.upload.UploadAllReadyRecordsSynchronouslyUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.upload.UploadRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment
import com.evnevia.iformdomainsdk.domain.syncstep.AssignedRecordSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.CompanyInfoSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.ConfirmRemoteWipeSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.DownloadLookupRecordsSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.LookupHeaderSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.LookupHeaderSyncStepReturnData
import com.evnevia.iformdomainsdk.domain.syncstep.MediaUploadSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.OptionListSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.PagesElementsSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.PostProcessingSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.RemoveAssignedRecordsSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.UploadRecordsSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.UserHeaderSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.UserLoginSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.UserLogoutSyncStep
import com.evnevia.iformdomainsdk.domain.syncstep.UsersResponse
import com.evnevia.iformdomainsdk.domain.syncstep.UsersSyncStep

import java.io.File

import kotlinx.coroutines.Dispatchers

import net.sqlcipher.database.SQLiteDatabase

//******************************************************************************************
// DESCRIPTION:	 Facade object for calling Sync Steps exposed in the domain layer.
//******************************************************************************************

object SyncStepHelper {


    //******************************************************************************************
    // DESCRIPTION:	perform a user log in. Attempts to log in to the server and store the
    // session token.
    //******************************************************************************************

    suspend fun login(params: LoginParams,
                      baseUrl: String,
                      appKey: String,
                      intermediateSessionToken: String,
                      useCasesFactory: UseCasesFactory = UseCasesFactoryImp
                      ): LocalResponse<Boolean> {
        // Iform.context is read on every call rather than cached, so an Iform.init made later
        // takes effect for the next call. A null context throws IllegalArgumentException here,
        // before the factory or any network or database work is touched. The caller therefore sees
        // an exception rather than a LocalResponse failure: calling login before Iform.init never
        // reaches createUserLoginUseCase.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // The login use case is bound to the intermediate session token passed in. The login
        // params are not given to the factory; they go to the sync step below.
        val auc = useCasesFactory.createUserLoginUseCase(
            context,
            baseUrl,
            appKey,
            intermediateSessionToken)

        // A new step is created for each call and dropped after perform(), so nothing from one
        // login carries into the next through this object. The LocalResponse<Boolean> is returned
        // unchanged.
        return UserLoginSyncStep(auc, params).perform()
    }

    //******************************************************************************************
    // DESCRIPTION:	perform a user log out.
    //******************************************************************************************

    suspend fun logout(params: LogoutParams,
                       baseUrl: String,
                       appKey: String,
                       sessionToken: String,
                       useCasesFactory: UseCasesFactory = UseCasesFactoryImp
                       ): LocalResponse<Boolean> {
        // This is the same initialisation check as in login: a null context throws before the
        // logout use case is built.
        val context =Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // The session token is bound into the use case here, while the logout params reach only
        // the step.
        val auc = useCasesFactory.createUserLogoutUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken)
        // The step's LocalResponse<Boolean> is returned as is, and the helper adds no handling of
        // its own.
        return UserLogoutSyncStep(auc, params).perform()
    }

    //******************************************************************************************
    // DESCRIPTION:	download the user header
    //******************************************************************************************

    suspend fun downloadUserHeader(baseUrl: String,
                                   appKey: String,
                                   sessionToken: String,
                                   lookupValuesDb: SQLiteDatabase,
                                   mainDb: SQLiteDatabase,
                                   useCasesFactory: UseCasesFactory = UseCasesFactoryImp
                                   ): LocalResponse<ProcessedHeaderData> {
        // The context check runs before either database is used, so an uninitialised SDK leaves
        // both databases untouched.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // Only the download use case needs the context and server settings. The processing use
        // case below works on the two databases alone.
        val getUserHeaderUseCase = useCasesFactory.createDownloadUserHeaderUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken
        )
        // The order here is lookupValuesDb then mainDb. Both are SQLiteDatabase, so swapping them
        // would still compile; keep the order the factory expects.
        val processingUseCase = useCasesFactory.createUserHeaderProcessingUseCase(lookupValuesDb, mainDb)
        // Download and processing stay separate use cases, and the step combines them into the
        // processed header data wrapped in a LocalResponse.
        return UserHeaderSyncStep(getUserHeaderUseCase,
            processingUseCase
        ).perform()
    }

    //******************************************************************************************
    // DESCRIPTION:	download the pages and elements for those pages
//******************************************************************************************

    suspend fun downloadPagesAndElements(
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        deviceId: String,
        pageIds: List<Long>,
        pageUpdateIds: List<Long>,
        areDeltas: Boolean,
        processingCallback: ProcessingCallback,
        mediaStorageDir: File,
        logStorageDir: File,
        mainDb: SQLiteDatabase,
        lookupValuesDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): Map<Long, List<LocalResponse.Failure>> {
        // The context check comes first, so a null context throws before any of the four use cases
        // below is created.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // Pages and elements each get a download use case that needs only server settings, and a
        // process use case that also receives directories and both databases.
        val downloadPagesUseCase = useCasesFactory.createGetPagesUseCase(context, baseUrl, appKey, sessionToken)
        // deviceId is passed to page processing only; element processing below is built without
        // it.
        val processPagesUseCase = useCasesFactory.createProcessPagesUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken,
            deviceId,
            mediaStorageDir,
            logStorageDir,
            mainDb,
            lookupValuesDb
        )
        // Element download is bound to the same context, server URL, app key and session token as
        // page download.
        val downloadElementsUseCase = useCasesFactory.createGetElementsUseCase(context, baseUrl, appKey, sessionToken)
        // Only element processing receives the caller's ProcessingCallback, so progress reported
        // through it comes from this use case.
        val processElementsUseCase = useCasesFactory.createProcessElementsUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken,
            mediaStorageDir,
            logStorageDir,
            processingCallback,
            mainDb,
            lookupValuesDb
        )
        // The page repository is built directly over mainDb, not through the factory, so a test
        // factory passed as useCasesFactory cannot replace it.
        val pageRepository = PageSqlRepository(mainDb)

        // pageIds and pageUpdateIds are both List<Long> and passed by position, so swapping them
        // compiles silently. Dispatchers.IO is fixed here; using another dispatcher requires
        // constructing the step directly. The returned map, keyed by Long, is passed back
        // unchanged.
        return PagesElementsSyncStep(
            pageIds,
            pageUpdateIds,
            areDeltas,
            downloadPagesUseCase,
            processPagesUseCase,
            downloadElementsUseCase,
            processElementsUseCase,
            pageRepository,
            ioDispatcher = Dispatchers.IO
        ).perform()

    }

    //******************************************************************************************
    // DESCRIPTION: download the users from the server as per the lookup spec defined, may require
    // multiple pages to get all users based on the max rows per page
    //******************************************************************************************

    suspend fun downloadUsers(
        baseUrl: String,
        appKey: String,   //todo: why is the app key sent in? is analytics required?
        sessionToken: String,
        maxRowsPerPage: Long,
        startMaxUserId: Long,
        countMaxUserID: Int,
        deletedUserIds: List<Long>,
        insertOrUpdateUsers: List<User>,
        mainDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): UsersResponse {
        // A null context throws before either use case is built.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // The download use case gets only the context and server settings; none of the row or id
        // counters go to it.
        val downloadUsersUseCase = useCasesFactory.createDownloadUsersUseCase(context, baseUrl, appKey, sessionToken)
        // maxRowsPerPage, startMaxUserId and countMaxUserID configure only the save use case,
        // which works on mainDb. countMaxUserID is an Int while the other two are Long, so
        // swapping those two Long values would still compile.
        val saveUsersUseCase = useCasesFactory.createSaveUsersUseCase(mainDb, maxRowsPerPage, startMaxUserId, countMaxUserID)
        // deletedUserIds and insertOrUpdateUsers are handed to the step exactly as given; the
        // helper neither filters nor deduplicates them. The UsersResponse comes back unchanged.
        return UsersSyncStep(downloadUsersUseCase, saveUsersUseCase, deletedUserIds, insertOrUpdateUsers).perform()
    }

    //******************************************************************************************
    // DESCRIPTION:	download the lookup header
    //******************************************************************************************

    suspend fun downloadLookupHeader(
        appLookupDefinitionIds: List<Long>,
        baseUrl: String,
        appKey: String,   //todo: why is the app key sent in? is analytics required?
        sessionToken: String,
        lookupValuesDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LookupHeaderSyncStepReturnData {
        // A null context throws before the lookup database is wrapped.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // The header download needs only server settings from the factory.
        val downloadUC = useCasesFactory.createDownloadLookupHeaderUseCase(context, baseUrl, appKey, sessionToken)
        // The lookup header repository wraps only the lookup values database; the main database
        // plays no part in this step.
        val lookupHeaderRepository = LookupApiSqliteHelper(lookupValuesDb)
        // appLookupDefinitionIds goes to the step untouched, and its
        // LookupHeaderSyncStepReturnData is returned as is.
        return LookupHeaderSyncStep(downloadUC, lookupHeaderRepository, appLookupDefinitionIds).perform()
    }


    //******************************************************************************************
    // DESCRIPTION:	download the assignedRecords
//******************************************************************************************

    suspend fun downloadAssignedRecords(
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        assignedRecordCallback: AssignedRecordCallback,
        mainDb: SQLiteDatabase,
        lookupValuesDb: SQLiteDatabase,
        rootDir: File,
        deviceId: String,
        recordAssignments: List<RecordAssignment>,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): ProcessedRecordsResponse {
        // A null context throws before any use case is created or any file under rootDir is
        // touched.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")

        // Three factory use cases make up the per-record pipeline: download with server settings,
        // process with both databases and rootDir, and save with mainDb, rootDir and deviceId.
        val downloadRecordUseCase = useCasesFactory.createDownloadRecordUseCase(context, baseUrl, appKey, sessionToken)
        // Processing receives server settings as well as both databases and rootDir, so it is
        // bound to the same session as the download.
        val processRecordUc = useCasesFactory.createProcessRecordUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken,
            mainDb,
            lookupValuesDb,
            rootDir
        )
        // Saving uses mainDb, rootDir and deviceId but not the lookup values database.
        val saveProcessedRecordUseCase = useCasesFactory.createSaveProcessedRecordsUseCase(
            mainDb,
            rootDir,
            deviceId
        )
        // This repository is created over mainDb outside the factory, so a test factory cannot
        // substitute it.
        val pageRepository = PageSqlRepository(mainDb)
        // DownloadAndProcessRecordUseCase is built directly, not via the factory. It combines the
        // three use cases above with the page repository and the caller's AssignedRecordCallback,
        // so the callback gets whatever this use case reports.
        val downloadAndProcessRecordUseCase = DownloadAndProcessRecordUseCase(
            downloadRecordUseCase,
            processRecordUc,
            saveProcessedRecordUseCase,
            pageRepository,
            assignedRecordCallback
        )

        // The prepare use case gets the same mainDb, rootDir and deviceId as the save use case, so
        // both act on the same local store.
        val prepareAssignmentUc = useCasesFactory.createPrepareRecordAssignmentsUseCase(
            mainDb,
            rootDir,
            deviceId
        )


        // recordAssignments is passed to the step untouched, and the step's
        // ProcessedRecordsResponse is returned unchanged.
        return AssignedRecordSyncStep(
            prepareAssignmentUc,
            downloadAndProcessRecordUseCase,
            recordAssignments
        ).perform()
    }

    //******************************************************************************************
    // DESCRIPTION:	download the company information
//******************************************************************************************

    suspend fun downloadCompanyInfo(
        companyInfoRepository: CompanyInfoLocalRepository,
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<CompanyInfo> {

        // A null context throws before the caller's repository is used.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // Only the download comes from the factory. Unlike most functions here, the local
        // repository is supplied by the caller instead of being built from a database.
        val downloadCIUUC = useCasesFactory.createDownloadCompanyInfoUseCase(context, baseUrl, appKey, sessionToken)
        // The caller's repository and the downloaded info meet inside the step, and its
        // LocalResponse<CompanyInfo> is returned as is.
        return CompanyInfoSyncStep(downloadCIUUC, companyInfoRepository).perform()
    }

    //******************************************************************************************
    // DESCRIPTION:	download and process the option lists and options
//******************************************************************************************
    suspend fun downloadOptionLists(
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        deletedOptionListIds: List<Long>,
        processingCallback: ProcessingCallback,
        mediaFileDir: File,
        imageCacheDir: File,
        mainDb: SQLiteDatabase,
        lookupValuesDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): Map<Long, List<LocalResponse.Failure>> {
        // A null context throws before any of the four option use cases is built.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")


        // Option lists and options follow the same pairing as pages and elements: a network-only
        // download use case and a separate process use case for each.
        val getOptionListsUseCase = useCasesFactory.createGetOptionListsUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken
        )

        // Processing option lists needs only mainDb; no context or server settings are bound into
        // it.
        val processOptionListsUseCase = useCasesFactory.
        createProcessOptionListsUseCase(mainDb)

        // Option download, like option list download, gets only the context and server settings.
        val getOptionsUseCase = useCasesFactory.createGetOptionsUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken)

        // Option processing is the only use case here given the caller's ProcessingCallback, the
        // media and image cache directories, and both databases.
        val processOptionsUseCase = useCasesFactory.createProcessOptionsUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken,
            processingCallback,
            mediaFileDir,
            imageCacheDir,
            mainDb,
            lookupValuesDb)

        // This is the only step here given both Dispatchers.IO and Dispatchers.Default. Both are
        // passed as named arguments, so they cannot be swapped by position, while
        // deletedOptionListIds goes first positionally.
        return OptionListSyncStep(deletedOptionListIds,
            getOptionListsUseCase,
            processOptionListsUseCase,
            getOptionsUseCase,
            processOptionsUseCase,
            ioDispatcher = Dispatchers.IO,
            defaultDispatcher = Dispatchers.Default)

            .perform()
    }


    //******************************************************************************************
    // DESCRIPTION:	confirm a remote wipe with the server for this device.
    //******************************************************************************************

    suspend fun confirmRemoteWipe(
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        deviceId: String,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): LocalResponse<JsonArray> {
        // A null context throws before the confirmation use case is created.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // The use case is bound only to server settings; the device id is not part of it.
        val confirmRemoteWipeUseCase = useCasesFactory.createConfirmRemoteWipeUseCase(context, baseUrl, appKey, sessionToken)

        // deviceId goes to the step rather than to the use case, and the server's JsonArray reply
        // is returned inside the LocalResponse unchanged.
        return ConfirmRemoteWipeSyncStep(deviceId, confirmRemoteWipeUseCase).perform()
    }

    //******************************************************************************************
    // DESCRIPTION:	download the lookup records related to a page. If an error occurs then a
    // list of failure objects is returned.
    //******************************************************************************************

    suspend fun downloadLookupRecords(
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        pageIdsAndLookupDefinitionIds: List<Pair<Long, List<Long>>>,
        lookupValuesDb: SQLiteDatabase,
        mainDb: SQLiteDatabase,
        rootDir: File,
        deviceId: String,
        lookupCallback: LookupCallback,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): List<LocalResponse.Failure> {
        // A null context throws before the lookup use case captures the databases and callback.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // All server settings, both databases, rootDir, deviceId and the LookupCallback are bound
        // into this one use case. The step only supplies the page and lookup pairs.
        val downloadAndProcessLookupsUseCase = useCasesFactory.createDownloadAndProcessLookupsForPageUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken,
            lookupValuesDb,
            mainDb,
            rootDir,
            deviceId,
            lookupCallback
        )

        // By the parameter's name, each Pair holds a page id followed by its lookup definition
        // ids. The list is passed through as given, and the failure list the step returns goes
        // back unchanged.
        return DownloadLookupRecordsSyncStep(
            downloadAndProcessLookupsUseCase,
            pageIdsAndLookupDefinitionIds
        ).perform()
    }

    //******************************************************************************************
    // DESCRIPTION:	upload the records
//******************************************************************************************

    suspend fun uploadRecords(
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        mainDb: SQLiteDatabase,
        lookupValuesDb: SQLiteDatabase,
        rootDir: File,
        deviceId: String,
        cullLocalRecordsIfSuccessful: Boolean,
        totalToProcessCallback: TotalToProcessCallback,
        recordUploadCallback: RecordUploadCallback,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): List<LocalResponse.Failure> {
        // A null context throws before any repository or use case is built, so no record is read
        // or uploaded.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        //todo: make these repositories singletons, so that they are not instantiated multiple times
        val recordRepository = RecordSqlRepository(mainDb)
        // Create and update use cases are built separately with the same server settings, and both
        // are handed to the per-record upload use case.
        val getCreateRecordUC = useCasesFactory.createCreateRecordUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken)
        // The update use case shares its four arguments with the create use case above; only the
        // factory method differs.
        val getUpdateRecordUC = useCasesFactory.createUpdateRecordUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken)
        // Preparing a record for upload is given mainDb then lookupValuesDb. Both are
        // SQLiteDatabase, so swapping them would compile silently.
        val prepareRecordForUploadUC = useCasesFactory.createPrepareRecordForUploadUseCase(mainDb, lookupValuesDb)
        // This is the same prepare-and-upload media use case that uploadMedia builds, so record
        // upload and standalone media upload share it for a given rootDir and mainDb.
        val mediaUploadUseCase = useCasesFactory.createMediaPrepareAndUploadUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken,
            rootDir,
            mainDb)
        // Media deletion needs only server settings; no database or directory is bound into it.
        val deleteMediaUC = useCasesFactory.createDeleteMediaUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken)
        // This second RecordSqlRepository over mainDb goes to the per-record use case, while
        // recordRepository above goes to the outer use case.
        val recordSqlRepository = RecordSqlRepository(mainDb)
        // The post-processing repository is built over mainDb, as postProcessRecords also does.
        val postProcessingSqlRepository = PostProcessingSqlRepository(mainDb)
        // The media repository works on the file system under rootDir, not on a database.
        val mediaRepository = MediaFileSystemRepository(rootDir)
        // The page repository over mainDb is created directly, so a factory passed in cannot
        // replace it.
        val pageSqlRepository = PageSqlRepository(mainDb)
        //todo: make datafieldSqlRepository singleton
        val datafieldSqlRepository = DatafieldSqlRepository(mainDb)
        // There are twelve positional arguments, several of them repositories over the same
        // mainDb, so order matters. recordUploadCallback receives the per-record reporting, and
        // cullLocalRecordsIfSuccessful is forwarded unchanged.
        val uploadRecordsUseCase = UploadRecordUseCase(getCreateRecordUC,
            getUpdateRecordUC,
            prepareRecordForUploadUC,
            mediaUploadUseCase,
            deleteMediaUC,
            recordSqlRepository,
            postProcessingSqlRepository,
            mediaRepository,
            pageSqlRepository,
            datafieldSqlRepository,
            recordUploadCallback,
            cullLocalRecordsIfSuccessful)

        // The outer use case wraps the per-record use case, receives the caller's
        // TotalToProcessCallback and is fixed to Dispatchers.IO.
        val uploadAllReadyRecordsSynchronouslyUseCase = UploadAllReadyRecordsSynchronouslyUseCase(
            recordRepository,
            uploadRecordsUseCase,
            totalToProcessCallback,
            ioDispatcher = Dispatchers.IO)

        // In this flow deviceId reaches only the step, not any of the use cases above.
        val uploadRecordsSyncStep = UploadRecordsSyncStep(uploadAllReadyRecordsSynchronouslyUseCase, deviceId)

        // The step's list of failures is returned as is.
        return uploadRecordsSyncStep.perform()
    }


    //******************************************************************************************
    // DESCRIPTION:	post process the records
//******************************************************************************************

    suspend fun postProcessRecords(
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        mainDb: SQLiteDatabase,
        rootDir: File,
        deviceId: String,
        postProcessingCallback: PostProcessingCallback,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): List<LocalResponse.Failure> {

        // A null context throws before any repository or use case below is created.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // Only the network post-processing call comes from the factory with server settings.
        val postProcessingUC = useCasesFactory.createPostProcessRecordUseCase(context, baseUrl, appKey, sessionToken)
        // All three repositories below share the same mainDb connection passed in by the caller.
        val postProcessingSqlRepository = PostProcessingSqlRepository(mainDb)
        val recordSqlRepository = RecordSqlRepository(mainDb)
        val pageSqlRepository = PageSqlRepository(mainDb)
        // Record deletion is bound to mainDb, rootDir and deviceId, so it works on the same local
        // store as the repositories above.
        val deleteRecordUseCase = useCasesFactory.createDeleteRecordUseCase(mainDb, rootDir, deviceId)

        // The combined use case takes the network call, three repositories, record deletion and
        // the caller's PostProcessingCallback, and runs on Dispatchers.IO.
        val postProcessThisRecordUseCase = PostProcessRecordsUseCase(postProcessingUC,
            postProcessingSqlRepository,
            recordSqlRepository,
            pageSqlRepository,
            deleteRecordUseCase,
            postProcessingCallback,
            ioDispatcher = Dispatchers.IO)

        // The step takes only the combined use case, and its failure list is returned unchanged.
        return PostProcessingSyncStep(postProcessThisRecordUseCase).perform()
    }


    //******************************************************************************************
    // DESCRIPTION:	remove the record assignments on the server for the given records
    //******************************************************************************************

    suspend fun removeRecordAssignments(
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        recordIds: List<Long>,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): List<LocalResponse.Failure> {
        // A null context throws before the removal use case is built.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // The use case needs only server settings; the record ids go to the step instead.
        val removeRecordAssignmentsUseCase = useCasesFactory.createRemoveRecordAssignmentsUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken)

        // recordIds is passed positionally, with Dispatchers.IO as the third argument. The list is
        // forwarded as given, without deduplication.
        return RemoveAssignedRecordsSyncStep(removeRecordAssignmentsUseCase,
            recordIds,
            Dispatchers.IO).perform()
    }


    //******************************************************************************************
// DESCRIPTION:	upload  the media for a single record
//******************************************************************************************
    suspend fun uploadMedia(
        baseUrl: String,
        appKey: String,
        sessionToken: String,
        recordId: Long,
        numberOfMediaUploads: Long,
        cullLocalMediaIfSuccessful: Boolean,
        rootDir: File,
        mainDb: SQLiteDatabase,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): UploadMediaResponse {
        // A null context throws before the media use case touches rootDir or mainDb.
        val context = Iform.context ?: throw IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK")
        // This is built exactly as in uploadRecords, so standalone and record-driven media uploads
        // use the same use case.
        val mediaUploadUseCase = useCasesFactory.createMediaPrepareAndUploadUseCase(
            context,
            baseUrl,
            appKey,
            sessionToken,
            rootDir,
            mainDb)

        // recordId and numberOfMediaUploads are both Long and passed positionally, so swapping
        // them still compiles. For example, record 42 with 3 uploads must be passed as 42 then 3,
        // never 3 then 42. cullLocalMediaIfSuccessful is forwarded unchanged.
        return MediaUploadSyncStep(mediaUploadUseCase,
            recordId,
            numberOfMediaUploads,
            cullLocalMediaIfSuccessful).perform()
    }


}
