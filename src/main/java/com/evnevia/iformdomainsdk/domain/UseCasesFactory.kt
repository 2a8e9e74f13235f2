/*
 * Declares one factory method for each SDK use case, with arguments that show what each needs. The
 * API factories take a context, username, password and server and return an ApiUseCase keyed by
 * its params type. The processing factories return a plain UseCase and take open SQLCipher
 * databases, directories, a package name or callbacks; some also take the server credentials.
 * Several result types match the input of another factory's use case, so one step's output can
 * feed the next: header to header processing, pages, elements and options to their process steps,
 * and records to processing, saving and upload.
 */
package com.evnevia.iformdomainsdk.domain

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.LookupCallback
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudToken
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PrepareMediaParams
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PreparedMedia
import com.evnevia.iformdomainsdk.domain.repository.media.upload.UploadMediaResponse
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody
import com.evnevia.iformdomainsdk.domain.repository.record.UploadRecord
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadAndProcessParams
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessRecordParams
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecord
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia
import java.io.File
import kotlinx.coroutines.flow.Flow
import net.sqlcipher.database.SQLiteDatabase
import okio.BufferedSource

/**
 * Builds the SDK use cases; UseCasesFactoryImp wires each to its repositories.
 */
interface UseCasesFactory {
    /**
     * Credentials and server are passed once at creation, and each execute call takes only
     * LoginParams; the reply stays a raw Gson JsonObject.
     */
    fun createUserLoginUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<LoginParams, JsonObject>

    fun createUserLogoutUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<LogoutParams, JsonObject>

    /**
     * The UserHeader it returns is the input type of the use case built by
     * createUserHeaderProcessingUseCase.
     */
    fun createDownloadUserHeaderUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<UserHeaderParams, UserHeader>

    /**
     * Its List<User> result is the input type of the use case from createSaveUsersUseCase.
     */
    fun createDownloadUsersUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<UserParams, List<User>>

    /**
     * Profile id, user id and version are fixed at creation; executing with a list of users yields
     * an Int.
     */
    fun createSaveUsersUseCase(
        userDatabase: SQLiteDatabase,
        profileId: Long,
        userId: Long,
        version: Int
    ): UseCase<List<User>, Int>

    /**
     * Needs both the user and the company database open, and turns a downloaded UserHeader into
     * ProcessedHeaderData.
     */
    fun createUserHeaderProcessingUseCase(
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<UserHeader, ProcessedHeaderData>

    fun createDownloadLookupHeaderUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<LookupHeaderParams, LookupHeader>

    /**
     * Takes the List<Page> type that createGetPagesUseCase returns; the result holds only
     * failures, so an empty list means none were reported.
     */
    fun createProcessPagesUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        packageName: String,
        attachmentDirectory: File,
        mediaDirectory: File,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<List<Page>, List<LocalResponse.Failure>>

    /**
     * Takes plain BaseParams, whose only field is the token.
     */
    fun createDownloadCompanyInfoUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<BaseParams, CompanyInfo>

    /**
     * Executes on a Page paired with the List<Element> type that createGetElementsUseCase returns;
     * the ProcessingCallback is given at creation, not per call.
     */
    fun createProcessElementsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        attachmentDirectory: File,
        mediaDirectory: File,
        processingCallback: ProcessingCallback,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<Pair<Page, List<Element>>, List<LocalResponse.Failure>>

    fun createGetElementsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<ElementParams, List<Element>>

    /**
     * Needs only the user database and returns Unit, with no failure list as the page, element and
     * option process steps give.
     */
    fun createProcessOptionListsUseCase(
        userDatabase: SQLiteDatabase
    ): UseCase<List<OptionList>, Unit>

    /**
     * The argument order differs from createProcessElementsUseCase, with the callback before the
     * two directories, so positional calls must follow this order.
     */
    fun createProcessOptionsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        processingCallback: ProcessingCallback,
        attachmentDirectory: File,
        mediaDirectory: File,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<Pair<OptionList, List<Option>>, List<LocalResponse.Failure>>

    fun createGetPagesUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<PageParams, List<Page>>

    fun createGetOptionListsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<OptionListParams, List<OptionList>>

    fun createGetOptionsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<OptionParams, List<Option>>

    /**
     * Takes no arguments and returns a star-projected UseCase, so execute cannot take a typed
     * value without a cast at the call site.
     */
    fun createDeleteLocalAccessTokenUseCase(): UseCase<*, *>

    /**
     * Unlike the other API factories, it takes an ApiEndpoints instance and a context instead of
     * credentials and server.
     */
    fun createGetAccessTokenUseCase(
        apiEndpoints: ApiEndpoints,
        context: Context
    ): ApiUseCase<AccessTokenParams, StoredAccessToken>

    fun createDownloadLookupRecordsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<LookupRecordParams, List<JsonObject>>

    /**
     * Turns ProcessRecordParams into a ProcessedRecord; a list of its Success cases is what
     * createSaveProcessedRecordsUseCase accepts.
     */
    fun createProcessRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase,
        mediaDirectory: File
    ): UseCase<ProcessRecordParams, ProcessedRecord>

    fun createRemoveRecordAssignmentsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<RecordAssignmentParams, List<JsonObject>>

    /**
     * Executes on a Long and returns Unit; it needs the media directory and package name as well
     * as the user database.
     */
    fun createDeleteRecordUseCase(
        userDatabase: SQLiteDatabase,
        mediaDirectory: File,
        packageName: String
    ): UseCase<Long, Unit>

    /**
     * Turns a list of RecordAssignment into DownloadAndProcessParams, with the same database,
     * directory and package arguments as the delete and save factories.
     */
    fun createPrepareRecordAssignmentsUseCase(
        userDatabase: SQLiteDatabase,
        mediaDirectory: File,
        packageName: String
    ): UseCase<List<RecordAssignment>, DownloadAndProcessParams>

    /**
     * Combines an UploadRecord with its already uploaded media into a RecordUploadBody, and needs
     * both databases.
     */
    fun createPrepareRecordForUploadUseCase(
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<Pair<UploadRecord, List<UploadedMedia>>, RecordUploadBody>

    /**
     * Executes on a Long paired with a list of Long ids; the LookupCallback is fixed at creation
     * and the result lists only failures.
     */
    fun createDownloadAndProcessLookupsForPageUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase,
        mediaDirectory: File,
        packageName: String,
        callback: LookupCallback
    ): UseCase<Pair<Long, List<Long>>, List<LocalResponse.Failure>>

    /**
     * Returns a LocalResponse wrapping an okio BufferedSource, so a failure arrives as a value
     * instead of the source.
     */
    fun createDownloadMediaUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        companyDatabase: SQLiteDatabase
    ): UseCase<MediaType, LocalResponse<BufferedSource>>

    /**
     * Fetches one record as a raw JsonObject for GetRecordParams.
     */
    fun createDownloadRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<GetRecordParams, JsonObject>

    fun createSaveProcessedRecordsUseCase(
        userDatabase: SQLiteDatabase,
        mediaDirectory: File,
        packageName: String
    ): UseCase<List<ProcessedRecord.Success>, Unit>

    fun createMediaUploadUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<MediaUploadParams, JsonObject>

    /**
     * Returns a Flow of PreparedMedia, so items are produced as the flow is collected rather than
     * as one list.
     */
    fun createPrepareMediaForUploadUseCase(
        mediaDirectory: File,
        userDatabase: SQLiteDatabase
    ): UseCase<PrepareMediaParams, Flow<PreparedMedia>>

    /**
     * Executes on a Triple of two Longs and a Boolean and answers with one UploadMediaResponse.
     */
    fun createMediaPrepareAndUploadUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        mediaDirectory: File,
        userDatabase: SQLiteDatabase
    ): UseCase<Triple<Long, Long, Boolean>, UploadMediaResponse>

    /**
     * Shares the RecordUploadParams input and List<JsonObject> result with
     * createCreateRecordUseCase.
     */
    fun createUpdateRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<RecordUploadParams, List<JsonObject>>

    /**
     * Has the same signature as createUpdateRecordUseCase, so swapping the two compiles without
     * error.
     */
    fun createCreateRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<RecordUploadParams, List<JsonObject>>

    fun createPostProcessRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<PostProcessingParams, JsonObject>

    fun createDeleteMediaUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<DeleteMediaParams, List<JsonObject>>

    fun createGetPrivateCloudTokenUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<PrivateCloudParams, PrivateCloudToken>

    fun createGetMediaConnectorTokenUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<MediaConnectorParams, MediaToken>

    /**
     * Unlike the token and upload factories, it returns a UseCase whose result is a
     * LocalResponse<JsonObject> rather than an ApiUseCase.
     */
    fun createSearchBoxForFileUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): UseCase<BoxParams, LocalResponse<JsonObject>>

    /**
     * Answers ConfirmRemoteWipeParams with the raw Gson JsonArray of the reply.
     */
    fun createConfirmRemoteWipeUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<ConfirmRemoteWipeParams, JsonArray>
}
