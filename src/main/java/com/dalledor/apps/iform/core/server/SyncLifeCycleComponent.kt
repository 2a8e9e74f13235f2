/*
 * Gives blocking, non-suspending entry points to the app's sync steps, from login and remote-wipe
 * confirmation through downloads of metadata and records to uploads of records and media. Each
 * wrapper runs its suspend counterpart inside runBlocking, so the calling thread waits until that
 * step finishes and then receives its result or list of failures directly. Only the database wipe
 * and the timeout lookup use the repositories holder given to the constructor. The other steps
 * receive credentials, server and callbacks as arguments on every call. The class stores nothing
 * besides the holder, so the caller decides the order of the steps.
 */
package com.dalledor.apps.iform.core.server

import android.content.Context
import com.dalledor.apps.iform.core.activities.LifeCycleComponent
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.repositories.ApiResponse
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.repositories.user.UserRepository
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.LookupCallback
import com.evnevia.iformdomainsdk.domain.repository.PostProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.RecordUploadCallback
import com.evnevia.iformdomainsdk.domain.repository.TotalToProcessCallback
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecordsResponse
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment
import com.evnevia.iformdomainsdk.domain.syncstep.LookupHeaderSyncStepReturnData
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia
import com.evnevia.iformdomainsdk.domain.syncstep.UsersResponse
import kotlinx.coroutines.runBlocking

/**
 * Defaults to the shared RepositoriesObject. Passing another holder changes which database and
 * company info repositories the wipe and the timeout lookup use.
 */
class SyncLifeCycleComponent constructor(
    private val holder: RepositoriesHolder = RepositoriesObject
) : LifeCycleComponent() {

    fun emptyDatabaseAndFiles() {
        // Because this is a block body, any result of emptyDatabase is dropped and the method
        // returns Unit.
        runBlocking {
            holder.databaseRepository.emptyDatabase()
        }
    }

    /**
     * With an expression body, the method returns whatever SyncErrorLogger.clear yields from
     * inside runBlocking.
     */
    fun clearSyncErrorLog() = runBlocking {
        SyncErrorLogger.clear()
    }

    /**
     * The login params move to the first position because the suspend counterpart expects them
     * before the credentials.
     */
    fun userLogin(username: String, password: String, server: String, params: LoginParams): LocalResponse<Boolean> = runBlocking {
        userLoginSuspend(params, username, password, server)
    }

    fun confirmRemoteWipe(username: String, password: String, server: String, deviceId: String) {
        runBlocking {
            SyncStepHelper.confirmRemoteWipe(username, password, server, deviceId)
        }
    }

    // The timeout attribute is given in hours; returns milliseconds, or -1 when it is not set.
    fun getTimeOutInterval(): Long = runBlocking {
        // The cast throws ClassCastException if the repository returns a CompanyInfo that is not a
        // ZCCompanyInfo. If several attributes share the name, firstOrNull keeps only the first.
        val attribute = (holder.companyInfoRepository.getCompanyInfo() as ZCCompanyInfo)
            .dynamicAttributes.firstOrNull { it.attributeName == "user_mobile_timeout_interval" }
        val value = attribute?.value?.asString
        // A missing attribute, a missing value and an empty string all end up here as -1. A
        // non-numeric value passes this check and then makes toInt throw NumberFormatException.
        if (value.isNullOrEmpty())
            -1
        else
            value.toInt() * 60L * 60L * 1000L
    }

    /**
     * Uses the caller's userRepository, not the holder's, so the check runs against whichever
     * repository is passed in.
     */
    fun shouldDownloadUser(userId: Long, userType: Int, userRepository: UserRepository): Boolean =
        runBlocking { shouldDownloadUserSuspend(userRepository, userId, userType) }

    fun downloadOptionLists(username: String, password: String, server: String, optionListIds: List<Long>, callback: ProcessingCallback): List<LocalResponse.Failure> = runBlocking {
        downloadOptionListsSuspend(username, password, server, optionListIds, callback)
    }

    /**
     * Results are handled through the given localRepo rather than the holder's
     * companyInfoRepository.
     */
    fun downloadCompanyInfo(localRepo: CompanyInfoLocalRepository, username: String, password: String, server: String): LocalResponse<CompanyInfo> = runBlocking {
        downloadCompanyInfoSuspend(localRepo, username, password, server)
    }

    fun downloadLookupHeader(pageIds: List<Long>, username: String, password: String, server: String): LookupHeaderSyncStepReturnData = runBlocking {
        downloadLookupHeaderSuspend(pageIds, username, password, server)
    }

    fun getUserHeader(
        username: String,
        password: String,
        server: String
    ): LocalResponse<ProcessedHeaderData> = runBlocking {
        getUserHeaderSuspend(username, password, server)
    }

    fun removeAssignments(
        username: String,
        password: String,
        server: String,
        assignmentIds: List<Long>
    ): List<LocalResponse.Failure> = runBlocking {
        // The caller receives a failure list rather than an exception. An empty list here does not
        // by itself show that assignmentIds was non-empty.
        removeAssignmentsSuspend(username, password, server, assignmentIds)
    }

    fun downloadAssignedRecords(
        username: String,
        password: String,
        server: String,
        callback: AssignedRecordCallback,
        assignedRecords: List<RecordAssignment>
    ): ProcessedRecordsResponse = runBlocking {
        downloadAssignedRecordsSuspend(username, password, server, callback, assignedRecords)
    }

    fun postProcessing(
        username: String,
        password: String,
        server: String,
        callback: PostProcessingCallback
    ): List<LocalResponse.Failure> = runBlocking {
        postProcessingSuspend(username, password, server, callback)
    }

    fun downloadLookups(
        username: String,
        password: String,
        server: String,
        downloadList: List<Pair<Long, List<Long>>>,
        callback: LookupCallback
    ): List<LocalResponse.Failure> = runBlocking {
        // Each pair in downloadList is forwarded unchanged, and nothing about its contents is
        // checked here.
        downloadLookupsSuspend(username, password, server, downloadList, callback)
    }

    fun uploadMedia(
        username: String,
        password: String,
        server: String,
        mediaId: Long,
        recordId: Long,
        withThumbnail: Boolean
    ): Pair<Int, List<UploadedMedia>> = runBlocking {
        // The Int and the list of uploaded media come back together exactly as the suspend
        // function returns them.
        uploadMediaSuspend(username, password, server, mediaId, recordId, withThumbnail)
    }

    fun getOptionCountDependencies(
        context: Context,
        username: String,
        password: String,
        serverName: String,
        data: Map<Long, Set<OptionCountData>>
    ): List<ApiResponse<*>> = runBlocking {
        // serverName moves to the first argument and context to the second to match the suspend
        // function's parameter order.
        getOptionCountDependenciesSuspend(serverName, context, username, password, data)
    }

    fun uploadRecords(
        username: String,
        password: String,
        server: String,
        deviceId: String,
        totalCallback: TotalToProcessCallback,
        uploadCallback: RecordUploadCallback,
        uploadMediaFirst: Boolean
    ): List<LocalResponse.Failure> = runBlocking {
        // uploadMediaFirst moves ahead of the two callbacks in the forwarded call. Reordering by
        // hand here could swap these parameters without a compile error only if their types
        // matched, and they do not.
        uploadRecordsSuspend(username, password, server, deviceId, uploadMediaFirst, totalCallback, uploadCallback)
    }

    fun downloadPagesElements(
        username: String,
        password: String,
        server: String,
        pageIds: List<Long>,
        lookupPageIds: List<Long>,
        checkForUpdates: Boolean,
        callback: ProcessingCallback
    ): List<LocalResponse.Failure> = runBlocking {
        downloadPagesElementsSuspend(
            username,
            password,
            server,
            pageIds,
            lookupPageIds,
            checkForUpdates,
            callback
        )
    }

    fun getUsers(
        username: String,
        password: String,
        server: String,
        rangeStart: Long,
        rangeEnd: Long,
        limit: Int,
        userIds: List<Long>,
        userGroupsAsUsers: List<User>
    ): UsersResponse = runBlocking {
        // rangeStart, rangeEnd and limit are passed through without any bounds or ordering check
        // in this wrapper.
        getUsersSuspend(username, password, server, rangeStart, rangeEnd, limit, userIds, userGroupsAsUsers)
    }
}
