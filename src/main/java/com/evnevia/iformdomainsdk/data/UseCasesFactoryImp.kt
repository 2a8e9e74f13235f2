/*
 * Builds the use cases declared by UseCasesFactory by wiring concrete API, SQLCipher,
 * shared-preferences and file-system repositories into new use case objects. Network builders
 * follow one path. They create an ApiEndpoints for the given server and wrap it in an API
 * repository. They build an access-token use case from the same endpoints and the context, and
 * pack the username and password into AccessTokenParams for the life of the returned use case.
 * Local builders take databases and directories the caller has already opened. The larger
 * processing builders are put together by calling the other factory methods, so each call returns
 * a new object graph.
 */
package com.evnevia.iformdomainsdk.data

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.media.box.BoxApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken.AccessTokenApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken.AccessTokenSharedPrefsRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo.CompanyInfoApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo.CompanyInfoSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.datafield.DatafieldSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.AttachmentFileSystemRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.ElementApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.ElementDynamicAttributeSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.ElementLocalizationSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.element.ElementSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.elementdependency.ElementDependencyApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.elementdependency.ElementDependencySqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.license.LicenseApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.lookupheader.LookupHeaderApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.lookuprecord.LookupRecordApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.MediaApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.MediaFileSystemRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.genericmedia.MediaConnectorTokenApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.genericmedia.MediaConnectorTokenSharedPrefsRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.privatecloud.PrivateCloudTokenApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.privatecloud.PrivateCloudTokenSharedPrefsRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlist.OptionListApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlist.OptionListSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption.OptionApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption.OptionLocalizationSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption.OptionSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageAttributeUserPrefsSharedPrefRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageDynamicAttributeSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageLocalizationSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.page.PageSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.pagegroup.PageGroupSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.postprocessing.PostProcessingApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.postprocessing.PostProcessingSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.RecordApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.RecordSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.recordassignment.RecordAssignmentApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.user.UserApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.user.UserSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.usergroup.UserGroupSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userheader.UserHeaderApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogin.UserLoginApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout.UserLogoutApiRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userpage.UserPageSqlRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient
import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.BoxParams
import com.evnevia.iformdomainsdk.domain.ConfirmRemoteWipeParams
import com.evnevia.iformdomainsdk.domain.DeleteMediaParams
import com.evnevia.iformdomainsdk.domain.ElementParams
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.LookupRecordParams
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.MediaUploadParams
import com.evnevia.iformdomainsdk.domain.OptionListParams
import com.evnevia.iformdomainsdk.domain.OptionParams
import com.evnevia.iformdomainsdk.domain.PageParams
import com.evnevia.iformdomainsdk.domain.PostProcessingParams
import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams
import com.evnevia.iformdomainsdk.domain.RecordUploadParams
import com.evnevia.iformdomainsdk.domain.UseCasesFactory
import com.evnevia.iformdomainsdk.domain.UserHeaderParams
import com.evnevia.iformdomainsdk.domain.UserParams
import com.evnevia.iformdomainsdk.domain.media.DownloadMediaUseCase
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.media.ProcessMediaUseCase
import com.evnevia.iformdomainsdk.domain.media.box.SearchBoxForFileUseCase
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.LookupCallback
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.DeleteLocalAccessTokenUseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.GetAccessTokenUseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.DownloadCompanyInfoUseCase
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.element.GetElementsUseCase
import com.evnevia.iformdomainsdk.domain.repository.element.ProcessElementsUseCase
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.GetElementDependencyUseCase
import com.evnevia.iformdomainsdk.domain.repository.license.ConfirmRemoteWipeUseCase
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.DownloadLookupHeaderUseCase
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.lookuprecord.DownloadAndProcessAllLookupRecordsForPageUseCase
import com.evnevia.iformdomainsdk.domain.repository.lookuprecord.DownloadLookupRecordsUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.DeleteMediaUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.GetMediaConnectorTokenUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.GetPrivateCloudTokenUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudToken
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaPrepareAndUploadUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaUploadUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PrepareMediaForUploadUseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PrepareMediaParams
import com.evnevia.iformdomainsdk.domain.repository.media.upload.PreparedMedia
import com.evnevia.iformdomainsdk.domain.repository.media.upload.UploadMediaResponse
import com.evnevia.iformdomainsdk.domain.repository.optionlist.GetOptionListsUseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlist.ProcessOptionListsUseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.GetOptionsUseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.ProcessOptionsUseCase
import com.evnevia.iformdomainsdk.domain.repository.page.GetPagesUseCase
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.page.ProcessPagesUseCase
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.DeleteLocalRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.PrepareRecordAssignmentsUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody
import com.evnevia.iformdomainsdk.domain.repository.record.UploadRecord
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadAndProcessParams
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadFieldFactory
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessRecordParams
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecord
import com.evnevia.iformdomainsdk.domain.repository.record.download.SaveProcessedRecordsUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.upload.CreateRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.upload.PrepareRecordForUploadUseCase
import com.evnevia.iformdomainsdk.domain.repository.record.upload.UpdateRecordUseCase
import com.evnevia.iformdomainsdk.domain.repository.recordassignment.RemoveRecordAssignmentsUseCase
import com.evnevia.iformdomainsdk.domain.repository.user.DownloadUsersUseCase
import com.evnevia.iformdomainsdk.domain.repository.user.SaveUsersUseCase
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.DownloadUserHeaderUseCase
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeaderProcessingUseCase
import com.evnevia.iformdomainsdk.domain.repository.userlogin.UserLoginUseCase
import com.evnevia.iformdomainsdk.domain.repository.userlogout.UserLogoutUseCase
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

import net.sqlcipher.database.SQLiteDatabase

import okio.BufferedSource

/**
 * Keeps no fields, so two factory calls never share a repository or use case, apart from the
 * MediaHelperImpl and Base64FileEncoderImpl singletons and the dispatchers. Databases passed in
 * are only handed to repositories and are never opened or closed here, so their lifetime stays
 * with the caller.
 */
object UseCasesFactoryImp : UseCasesFactory {
    /**
     * The access-token use case and the credentials are fixed when the use case is built. The
     * LoginParams come with each call of the returned use case.
     */
    override fun createUserLoginUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<LoginParams, JsonObject> {
        // One endpoints instance serves both the login repository and the access-token use case,
        // so both reach the same server. Using another server means calling this builder again.
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = UserLoginApiRepository(apiEndpoints)
        // Going through createGetAccessTokenUseCase keeps the token wiring the same as in every
        // other network builder in this object. A change there applies to all of them at once.
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        // The raw password is held in these params for as long as the returned use case lives.
        // Nothing here checks or trims either string, so an empty username reaches the token use
        // case unchanged.
        val baseParams = AccessTokenParams(username, password)
        return UserLoginUseCase(repositoryApi, getAccessTokenUseCase, baseParams)
    }

    /**
     * Wired exactly like login. It differs only in the API repository class and the use case
     * class, so the same server and credential rules apply.
     */
    override fun createUserLogoutUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<LogoutParams, JsonObject> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = UserLogoutApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val baseParams = AccessTokenParams(username, password)
        return UserLogoutUseCase(repositoryApi, getAccessTokenUseCase, baseParams)
    }

    /**
     * Standard network wiring. Its UserHeader output is the input type of the use case from
     * createUserHeaderProcessingUseCase, so a caller can feed one into the other.
     */
    override fun createDownloadUserHeaderUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<UserHeaderParams, UserHeader> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = UserHeaderApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val baseParams = AccessTokenParams(username, password)
        return DownloadUserHeaderUseCase(repositoryApi, getAccessTokenUseCase, baseParams)
    }

    /**
     * Standard network wiring. The List<User> it returns is the input type of the use case built
     * by createSaveUsersUseCase.
     */
    override fun createDownloadUsersUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<UserParams, List<User>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = UserApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val baseParams = AccessTokenParams(username, password)
        return DownloadUsersUseCase(repositoryApi, getAccessTokenUseCase, baseParams)
    }

    /**
     * Needs no network. profileId, userId and version are fixed at construction, so saving for
     * another profile, user or version needs a new use case. The Int it returns comes from
     * SaveUsersUseCase.
     */
    override fun createSaveUsersUseCase(
        userDatabase: SQLiteDatabase,
        profileId: Long,
        userId: Long,
        version: Int
    ): UseCase<List<User>, Int> {
        val userRepository = UserSqlRepository(userDatabase)
        return SaveUsersUseCase(userRepository, profileId, userId, version)
    }

    /**
     * Uses only the databases and needs no credentials or server. DownloadDecisionMakerImpl is the
     * one collaborator that gets both databases, while all five repositories below use the user
     * database.
     */
    override fun createUserHeaderProcessingUseCase(
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<UserHeader, ProcessedHeaderData> {

        val decisionMaker = DownloadDecisionMakerImpl(userDatabase, companyDatabase)

        val userPageRepository = UserPageSqlRepository(userDatabase)
        val userGroupRepository = UserGroupSqlRepository(userDatabase)
        val pageGroupRepository = PageGroupSqlRepository(userDatabase)
        val pageRepository = PageSqlRepository(userDatabase)
        val userRepository = UserSqlRepository(userDatabase)

        // Both dispatchers have the same type, so swapping IO and Default would still compile.
        // Every builder here that passes both passes IO first and Default second.
        return UserHeaderProcessingUseCase(decisionMaker, userPageRepository, userGroupRepository, pageGroupRepository,
            pageRepository, userRepository, Dispatchers.IO, Dispatchers.Default)
    }


    /**
     * Standard network wiring. LookupHeaderParams come with each call, and the endpoints, token
     * use case and credentials are fixed now.
     */
    override fun createDownloadLookupHeaderUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<LookupHeaderParams, LookupHeader> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = LookupHeaderApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val baseParams = AccessTokenParams(username, password)
        return DownloadLookupHeaderUseCase(repositoryApi, getAccessTokenUseCase, baseParams)
    }

    /**
     * The username, password and server reach only the DownloadMediaUseCase built below. All other
     * collaborators work on the user database, on the context with packageName, and on the two
     * directories. The company database is passed only to the media download.
     */
    override fun createProcessPagesUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        packageName: String,
        attachmentDirectory: File,
        mediaDirectory: File,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<List<Page>, List<LocalResponse.Failure>> {

        // This one PageSqlRepository instance goes to both ProcessMediaUseCase and
        // ProcessPagesUseCase, so both use the same repository object.
        val pageRepository = PageSqlRepository(userDatabase)
        // Built from the context and packageName rather than from a database. These page
        // attributes therefore do not go through userDatabase.
        val userPageRepository = PageAttributeUserPrefsSharedPrefRepository(context, packageName)
        val pageLocalizationRepository = PageLocalizationSqlRepository(userDatabase)
        val pageDynamicAttributeRepository = PageDynamicAttributeSqlRepository(userDatabase)
        // This instance goes to ProcessPagesUseCase. ProcessMediaUseCase gets a separate
        // MediaFileSystemRepository on the same directory, so there are two objects over one set
        // of files.
        val mediaRepository = MediaFileSystemRepository(mediaDirectory)

        //Process Media for pages
        val elementSqlRepository = ElementSqlRepository(userDatabase)
        val optionSqlRepository = OptionSqlRepository(userDatabase)
        val attachmentFileSystemRepository = AttachmentFileSystemRepository(attachmentDirectory)

        // Uses the same constructor arguments as createDownloadMediaUseCase, but here the variable
        // keeps the concrete DownloadMediaUseCase type instead of the interface type that builder
        // returns.
        val downloadMediaUseCase =
            DownloadMediaUseCase(context, username, password, server, companyDatabase)

        // ProcessMediaUseCase takes its arguments in this order: download use case; page, element,
        // option, attachment and media repositories; MediaHelperImpl; then the IO and Default
        // dispatchers. The three builders that create it keep this order.
        val processMediaUseCase = ProcessMediaUseCase(
            downloadMediaUseCase, pageRepository, elementSqlRepository, optionSqlRepository,
            attachmentFileSystemRepository, MediaFileSystemRepository(mediaDirectory), MediaHelperImpl, Dispatchers.IO, Dispatchers.Default
        )

        // The result type holds only LocalResponse.Failure values, so the returned use case gives
        // callers no success payload to read back.
        return ProcessPagesUseCase(
            pageRepository,
            userPageRepository,
            pageLocalizationRepository,
            pageDynamicAttributeRepository,
            mediaRepository,
            processMediaUseCase
        )

    }

    /**
     * Standard network wiring. Unlike the other network builders, its input type is the plain
     * BaseParams rather than a dedicated params class.
     */
    override fun createDownloadCompanyInfoUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<BaseParams, CompanyInfo> {

        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = CompanyInfoApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val baseParams = AccessTokenParams(username, password)
        return DownloadCompanyInfoUseCase(repositoryApi, getAccessTokenUseCase, baseParams)
    }

    /**
     * Mixes one network use case with local work. A GetElementDependencyUseCase is built against
     * the server, while elements, localizations, dynamic attributes, attachments and media go to
     * the user database and the two directories. Each call supplies a Page together with its
     * elements as a Pair.
     */
    override fun createProcessElementsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        attachmentDirectory: File,
        mediaDirectory: File,
        processingCallback: ProcessingCallback,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<Pair<Page, out List<Element>>, List<LocalResponse.Failure>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val dependencyApiRepository = ElementDependencyApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        // The dependency download gets its own access-token use case from the endpoints above.
        // Both this use case and downloadDependencySqlRepository are handed to
        // ProcessElementsUseCase, which decides how they are used together.
        val getElementDependencyUseCase =
            GetElementDependencyUseCase(dependencyApiRepository, getAccessTokenUseCase, AccessTokenParams(username, password))
        val downloadDependencySqlRepository = ElementDependencySqlRepository(userDatabase)

        //Elements
        val elementSqlRepository = ElementSqlRepository(userDatabase)
        val elementLocalizationRepository = ElementLocalizationSqlRepository(userDatabase)
        val elementDynamicAttributeRepository = ElementDynamicAttributeSqlRepository(userDatabase)

        //Attachments
        val attachmentFileSystemRepository = AttachmentFileSystemRepository(attachmentDirectory)

        //Media
        val pageSqlRepository = PageSqlRepository(userDatabase)
        val optionSqlRepository = OptionSqlRepository(userDatabase)
        val mediaFileSystemRepository = MediaFileSystemRepository(mediaDirectory)

        //Download Media
        val downloadMediaUseCase = DownloadMediaUseCase(context, username, password, server, companyDatabase)
        // Gets a new ElementSqlRepository and a new MediaFileSystemRepository instead of the
        // elementSqlRepository and mediaFileSystemRepository declared above. They wrap the same
        // database and directory but are distinct objects.
        val processMediaUseCase = ProcessMediaUseCase(downloadMediaUseCase, pageSqlRepository, ElementSqlRepository(userDatabase),
            optionSqlRepository, attachmentFileSystemRepository, MediaFileSystemRepository(mediaDirectory), MediaHelperImpl, Dispatchers.IO,
            Dispatchers.Default)

        // processingCallback is passed straight through and is never called in this factory. The
        // dispatchers follow the usual order, IO then Default.
        return ProcessElementsUseCase(elementSqlRepository, elementLocalizationRepository, elementDynamicAttributeRepository,
            mediaFileSystemRepository, getElementDependencyUseCase, downloadDependencySqlRepository, processMediaUseCase, processingCallback,
            Dispatchers.IO, Dispatchers.Default)
    }

    /**
     * Standard network wiring. Its List<Element> output can be paired with a Page to form the
     * input of the use case from createProcessElementsUseCase.
     */
    override fun createGetElementsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<ElementParams, List<Element>> {
        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = ElementApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val baseParams = AccessTokenParams(username, password)
        return GetElementsUseCase(repositoryApi, getAccessTokenUseCase, baseParams)

    }

    /**
     * The smallest processing builder: one repository on the user database and only the IO
     * dispatcher. It takes no credentials or directories and returns Unit rather than a list of
     * failures.
     */
    override fun createProcessOptionListsUseCase(userDatabase: SQLiteDatabase): UseCase<List<OptionList>, Unit> {

        val optionListRepository = OptionListSqlRepository(userDatabase)
        return ProcessOptionListsUseCase(optionListRepository, Dispatchers.IO)
    }

    /**
     * The parameter order differs from createProcessElementsUseCase: here processingCallback comes
     * before the directories. Callers passing arguments by position must follow this signature.
     */
    override fun createProcessOptionsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        processingCallback: ProcessingCallback,
        attachmentDirectory: File,
        mediaDirectory: File,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<Pair<OptionList, out List<Option>>, List<LocalResponse.Failure>> {

        // These two repositories are used by ProcessOptionsUseCase. ProcessMediaUseCase below gets
        // its own OptionSqlRepository on the same database.
        val optionSqlRepository = OptionSqlRepository(userDatabase)
        val optionLocalizationRepository = OptionLocalizationSqlRepository(userDatabase)

        //Attachments
        val attachmentFileSystemRepository = AttachmentFileSystemRepository(attachmentDirectory)

        //Media
        val pageSqlRepository = PageSqlRepository(userDatabase)
        val elementSqlRepository = ElementSqlRepository(userDatabase)
        val mediaFileSystemRepository = MediaFileSystemRepository(mediaDirectory)

        //Download Media
        val downloadMediaUseCase = DownloadMediaUseCase(context, username, password, server, companyDatabase)
        // Unlike the elements builder, this one passes the mediaFileSystemRepository instance
        // created above, and ProcessMediaUseCase is its only user here.
        val processMediaUseCase = ProcessMediaUseCase(downloadMediaUseCase, pageSqlRepository, elementSqlRepository,
            OptionSqlRepository(userDatabase), attachmentFileSystemRepository, mediaFileSystemRepository, MediaHelperImpl, Dispatchers.IO,
            Dispatchers.Default)

        // processingCallback is forwarded unchanged. The dispatchers go in the same
        // IO-then-Default order as the other processing builders.
        return ProcessOptionsUseCase(optionSqlRepository, optionLocalizationRepository,
            processMediaUseCase, processingCallback, Dispatchers.IO, Dispatchers.Default)

    }

    /**
     * Standard network wiring. The List<Page> it returns is the input type of the use case from
     * createProcessPagesUseCase.
     */
    override fun createGetPagesUseCase(context: Context, username: String, password: String, server: String):
            ApiUseCase<PageParams, List<Page>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = PageApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val baseParams = AccessTokenParams(username, password)
        return GetPagesUseCase(repositoryApi, getAccessTokenUseCase, baseParams)
    }

    /**
     * Standard network wiring. Its List<OptionList> output matches the input of
     * createProcessOptionListsUseCase, and each OptionList is also the first half of the Pair
     * taken by createProcessOptionsUseCase.
     */
    override fun createGetOptionListsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<OptionListParams, List<OptionList>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = OptionListApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val baseParams = AccessTokenParams(username, password)
        return GetOptionListsUseCase(repositoryApi, getAccessTokenUseCase, baseParams)

    }

    /**
     * Standard network wiring. Its List<Option> output is the second half of the Pair that
     * createProcessOptionsUseCase takes.
     */
    override fun createGetOptionsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<OptionParams, List<Option>> {
        val apiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val repositoryApi = OptionApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val baseParams = AccessTokenParams(username, password)
        return GetOptionsUseCase(repositoryApi, getAccessTokenUseCase, baseParams)
    }

    /**
     * The only builder here that takes no context parameter. It reads the global Iform.context
     * instead, so it fails until that value has been set.
     */
    override fun createDeleteLocalAccessTokenUseCase(): UseCase<*, *> {
        // The return inside let leaves the whole function when the context is non-null. The elvis
        // branch therefore runs only when Iform.context is null.
        Iform.context?.let{
            return DeleteLocalAccessTokenUseCase(AccessTokenSharedPrefsRepository(it))
        } ?: run {
            // The error is thrown when the use case is being built, not returned as a result. A
            // caller that skipped initialization gets the exception from this factory call, before
            // any use case exists.
            throw IllegalArgumentException("SDK not initialized. You must call IformDomain.init(context) before using the SDK")
        }
    }

    /**
     * Binds no credentials. The builders pass AccessTokenParams to the outer use case alongside
     * this one. Taking the endpoints as a parameter lets each caller share its own ApiEndpoints
     * instance with the token use case.
     */
    override fun createGetAccessTokenUseCase(
        apiEndpoints: ApiEndpoints,
        context: Context
    ): ApiUseCase<AccessTokenParams, StoredAccessToken> {
        // The API side reuses the endpoints passed in, so the token request goes to the same
        // server as the caller's main repository.
        val repositoryApi = AccessTokenApiRepository(apiEndpoints)
        val repositoryLocal = AccessTokenSharedPrefsRepository(context)
        // A new shared-preferences repository is built from the context on every call. Two token
        // use cases built from the same context hold separate repository objects.
        return GetAccessTokenUseCase(repositoryApi, repositoryLocal)
    }

    /**
     * Standard network wiring. createDownloadAndProcessLookupsForPageUseCase also calls this
     * builder, so lookup downloads are wired the same way in both places.
     */
    override fun createDownloadLookupRecordsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<LookupRecordParams, List<JsonObject>> {

        val apiEndpoints: ApiEndpoints =RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        val lookupRecordRemoteRepository = LookupRecordApiRepository(apiEndpoints)

        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val authParams = AccessTokenParams(username, password)

        return DownloadLookupRecordsUseCase(lookupRecordRemoteRepository, getAccessTokenUseCase, authParams)

    }

    /**
     * No endpoints are created here. The credentials and server reach only the download media use
     * case inside the field factory, and record processing itself reads the user database on the
     * IO dispatcher.
     */
    override fun createProcessRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase,
        mediaDirectory: File
    ): UseCase<ProcessRecordParams, ProcessedRecord> {
        val elementSqlRepo = ElementSqlRepository(userDatabase)
        val optionSqlRepo = OptionSqlRepository(userDatabase)

        // Built through createDownloadMediaUseCase, so it has the interface type
        // UseCase<MediaType, LocalResponse<BufferedSource>>. The processing builders above keep
        // the concrete DownloadMediaUseCase type instead.
        val downloadMediaUseCase = createDownloadMediaUseCase(context, username, password, server, companyDatabase)

        // username is passed to DownloadFieldFactory separately from the copy already held by
        // downloadMediaUseCase. Both come from the same argument, so they always match.
        val downloadFieldsFactory = DownloadFieldFactory(optionSqlRepo, downloadMediaUseCase, MediaHelperImpl, username)

        return ProcessRecordUseCase(elementSqlRepo, downloadFieldsFactory, Dispatchers.IO)

    }
    /**
     * Standard network wiring. RecordAssignmentParams come with each call, and the result is a
     * list of raw JsonObject values.
     */
    override fun createRemoveRecordAssignmentsUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<RecordAssignmentParams, List<JsonObject>> {
        val apiEndpoints: ApiEndpoints =RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val recordAssignmentRemoteRepo = RecordAssignmentApiRepository(apiEndpoints)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val authParams = AccessTokenParams(username, password)

        return RemoveRecordAssignmentsUseCase(recordAssignmentRemoteRepo, getAccessTokenUseCase, authParams)
    }

    /**
     * Works only on the device: record, datafield and post-processing repositories on the user
     * database, plus media files under mediaDirectory. No endpoints are created, so this use case
     * does not call the server.
     */
    override fun createDeleteRecordUseCase(
        userDatabase: SQLiteDatabase,
        mediaDirectory: File,
        packageName: String
    ): UseCase<Long, Unit> {
        val recordSqlRepository = RecordSqlRepository(userDatabase)
        val datafieldSqlRepository = DatafieldSqlRepository(userDatabase)
        val postProcessingSqlRepository = PostProcessingSqlRepository(userDatabase)
        val mediaRepository = MediaFileSystemRepository(mediaDirectory)
        // createPrepareRecordAssignmentsUseCase and createSaveProcessedRecordsUseCase each call
        // this builder, so each of them holds its own delete use case and repositories.
        return DeleteLocalRecordUseCase(recordSqlRepository, datafieldSqlRepository, postProcessingSqlRepository, mediaRepository, packageName)
    }

    /**
     * mediaDirectory and packageName are used only to build the delete use case. The page dynamic
     * attribute and record repositories both read the user database.
     */
    override fun createPrepareRecordAssignmentsUseCase(
        userDatabase: SQLiteDatabase,
        mediaDirectory: File,
        packageName: String
    ): UseCase<List<RecordAssignment>, DownloadAndProcessParams> {

        val pageDynamicAttributeSqlRepository = PageDynamicAttributeSqlRepository(userDatabase)
        val recordSqlRepository = RecordSqlRepository(userDatabase)
        val deleteLocalRecordUseCase = createDeleteRecordUseCase(userDatabase, mediaDirectory, packageName)

        return PrepareRecordAssignmentsUseCase(pageDynamicAttributeSqlRepository, recordSqlRepository, deleteLocalRecordUseCase)
    }

    /**
     * Reads from both databases: datafields from the user database and company info from the
     * company database. The input pairs a record with a list of UploadedMedia, so callers must
     * already hold those media values.
     */
    override fun createPrepareRecordForUploadUseCase(
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase
    ): UseCase<Pair<UploadRecord, out List<UploadedMedia>>, RecordUploadBody> {

        val datafieldSqlRepo = DatafieldSqlRepository(userDatabase)
        // The only repository in this builder that uses the company database. Passing the user
        // database here instead would still compile.
        val companyInfoSqlRepo = CompanyInfoSqlRepository(companyDatabase)

        return PrepareRecordForUploadUseCase(datafieldSqlRepo, companyInfoSqlRepo)
    }

    /**
     * Combines three other builders and a page repository into one use case, which takes a Pair of
     * a Long and a list of Longs. callback is passed straight through, and only the IO dispatcher
     * is given.
     */
    override fun createDownloadAndProcessLookupsForPageUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        userDatabase: SQLiteDatabase,
        companyDatabase: SQLiteDatabase,
        mediaDirectory: File,
        packageName: String,
        callback: LookupCallback
    ): UseCase<Pair<Long, List<Long>>, List<LocalResponse.Failure>> {
        // Gets its own download media use case through createProcessRecordUseCase, with the same
        // credentials, server and company database.
        val processRecordUseCase = createProcessRecordUseCase(context, username, password, server, userDatabase, companyDatabase,
            mediaDirectory)
        // This composed part creates its own ApiEndpoints and access-token use case for the
        // server.
        val downloadLookupRecordsUseCase = createDownloadLookupRecordsUseCase(context, username, password, server)
        // The save use case holds its own delete use case, separate from any other delete use case
        // in the app.
        val saveProcessedRecordsUseCase = createSaveProcessedRecordsUseCase(userDatabase, mediaDirectory, packageName)
        val pageSqlRepository = PageSqlRepository(userDatabase)

        return DownloadAndProcessAllLookupRecordsForPageUseCase(
            downloadLookupRecordsUseCase, processRecordUseCase, saveProcessedRecordsUseCase, pageSqlRepository,
            callback, Dispatchers.IO
        )
    }

    /**
     * DownloadMediaUseCase takes the credentials, server and company database directly rather than
     * endpoints, so its network setup is not done in this factory.
     */
    override fun createDownloadMediaUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        companyDatabase: SQLiteDatabase
    ): UseCase<MediaType, LocalResponse<BufferedSource>> {
        return DownloadMediaUseCase(context, username, password, server, companyDatabase)
    }

    /**
     * Standard network wiring. GetRecordParams come with each call, and the record comes back as a
     * raw JsonObject.
     */
    override fun createDownloadRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<GetRecordParams, JsonObject> {
        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val recordApiRepo = RecordApiRepository(apiEndpoints)
        val getAccountTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)
        val authParams = AccessTokenParams(username, password)

        return DownloadRecordUseCase(recordApiRepo, getAccountTokenUseCase, authParams)
    }

    /**
     * Stores processed records. Only ProcessedRecord.Success values are accepted, so callers
     * filter out failures first, and the use case returns Unit.
     */
    override fun createSaveProcessedRecordsUseCase(
        userDatabase: SQLiteDatabase,
        mediaDirectory: File,
        packageName: String
    ): UseCase<List<ProcessedRecord.Success>, Unit> {
        val recordSqlRepo = RecordSqlRepository(userDatabase)
        val datafieldSqlRepo = DatafieldSqlRepository(userDatabase)
        // The only MediaFileSystemRepository in this object built with the user database as well
        // as the directory. The other builders pass the directory alone.
        val mediaFileSystemRepo = MediaFileSystemRepository(mediaDirectory, userDatabase)
        // The save use case gets a delete use case wired exactly as createDeleteRecordUseCase
        // builds it, with the same database, directory and packageName.
        val deleteRecordsUseCase = createDeleteRecordUseCase(userDatabase, mediaDirectory, packageName)

        return SaveProcessedRecordsUseCase(recordSqlRepo, datafieldSqlRepo, mediaFileSystemRepo, deleteRecordsUseCase)
    }

    /**
     * Standard network wiring. It uses the same MediaApiRepository class that
     * createDeleteMediaUseCase uses.
     */
    override fun createMediaUploadUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<MediaUploadParams, JsonObject> {

        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        val mediaRepositoryApi = MediaApiRepository(apiEndpoints)

        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val baseParams = AccessTokenParams(username, password)

        return MediaUploadUseCase(mediaRepositoryApi, accessTokenUseCase, baseParams)

    }

    /**
     * Needs no network or credentials. It reads media files and datafields and uses the
     * MediaHelperImpl and Base64FileEncoderImpl singletons, and each call of the returned use case
     * yields a Flow of PreparedMedia.
     */
    override fun createPrepareMediaForUploadUseCase(
        mediaDirectory: File,
        userDatabase: SQLiteDatabase,
    ): UseCase<PrepareMediaParams, Flow<PreparedMedia>> {
        return PrepareMediaForUploadUseCase(
            MediaFileSystemRepository(mediaDirectory),
            DatafieldSqlRepository(userDatabase),
            MediaHelperImpl,
            Base64FileEncoderImpl
            )
    }

    /**
     * Joins the upload and prepare builders. The two parts share no objects, and the combined use
     * case takes a Triple of two Longs and a Boolean.
     */
    override fun createMediaPrepareAndUploadUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        mediaDirectory: File,
        userDatabase: SQLiteDatabase
    ): UseCase<Triple<Long, Long, Boolean>,  UploadMediaResponse> {

        // Creates its own ApiEndpoints and access-token use case through the upload builder.
        val mediaUploadUseCase = createMediaUploadUseCase(
            context,
            username,
            password,
            server
        )

        val prepareMediaForUploadUseCase = createPrepareMediaForUploadUseCase(
            mediaDirectory,
            userDatabase
        )

        // The argument order is upload use case first, then prepare use case. The two have
        // different types, so swapping them would not compile.
        return MediaPrepareAndUploadUseCase(mediaUploadUseCase, prepareMediaForUploadUseCase)
    }

    /**
     * Wired the same way as createCreateRecordUseCase. The only difference is the use case class,
     * which determines the kind of request made.
     */
    override fun createUpdateRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<RecordUploadParams, List<JsonObject>> {

        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        // The repository is a RecordApiRepository even though the local name says post-processing.
        val postProcessingApiRepository = RecordApiRepository(apiEndpoints)

        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val baseParams = AccessTokenParams(username, password)

        return UpdateRecordUseCase(postProcessingApiRepository, getAccessTokenUseCase, baseParams)

    }

    /**
     * Same wiring as createUpdateRecordUseCase, including the RecordApiRepository held under the
     * post-processing name. Only CreateRecordUseCase differs.
     */
    override fun createCreateRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String
    ): ApiUseCase<RecordUploadParams, List<JsonObject>> {

        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        val postProcessingApiRepository = RecordApiRepository(apiEndpoints)

        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val baseParams = AccessTokenParams(username, password)

        return CreateRecordUseCase(postProcessingApiRepository, getAccessTokenUseCase, baseParams)

    }

    /**
     * This builder uses PostProcessingApiRepository, unlike the create and update record builders.
     */
    override fun createPostProcessRecordUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<PostProcessingParams, JsonObject> {

        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        val postProcessingApiRepository = PostProcessingApiRepository(apiEndpoints)

        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val baseParams = AccessTokenParams(username, password)

        return PostProcessRecordUseCase(postProcessingApiRepository, getAccessTokenUseCase, baseParams)

    }

    /**
     * Standard network wiring on the same MediaApiRepository class used for uploads. The result is
     * a list of raw JsonObject values.
     */
    override fun createDeleteMediaUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<DeleteMediaParams, List<JsonObject>> {

        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        val mediaRepositoryApi = MediaApiRepository(apiEndpoints)

        val accessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val baseParams = AccessTokenParams(username, password)

        return DeleteMediaUseCase(
            mediaRepositoryApi,
            accessTokenUseCase,
            baseParams
        )

    }

    /**
     * Builds an API repository and a shared-preferences repository for the private cloud token,
     * plus the usual access-token use case. All of them get the same endpoints or context.
     */
    override fun createGetPrivateCloudTokenUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<PrivateCloudParams, PrivateCloudToken> {
        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        val privateCloudTokenApiRepository = PrivateCloudTokenApiRepository(apiEndpoints)
        // A second shared-preferences repository built from the same context, separate from the
        // one inside the access-token use case.
        val privateCloudTokenSharedPrefsRepository = PrivateCloudTokenSharedPrefsRepository(context)
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val baseParams = AccessTokenParams(username, password)

        return GetPrivateCloudTokenUseCase(
            privateCloudTokenApiRepository,
            privateCloudTokenSharedPrefsRepository,
            getAccessTokenUseCase,
            baseParams
        )
    }

    /**
     * Wired like the private cloud builder, with an API repository and a shared-preferences
     * repository for the media connector token plus the access-token use case.
     */
    override fun createGetMediaConnectorTokenUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): ApiUseCase<MediaConnectorParams, MediaToken> {
        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        val mediaConnectorTokenApiRepository = MediaConnectorTokenApiRepository(apiEndpoints)

        val mediaConnectorTokenSharedPrefsRepository = MediaConnectorTokenSharedPrefsRepository(context)

        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val baseParams = AccessTokenParams(username, password)

        return GetMediaConnectorTokenUseCase(
            mediaConnectorTokenApiRepository,
            mediaConnectorTokenSharedPrefsRepository,
            getAccessTokenUseCase,
            baseParams
        )

    }

    /**
     * Composed from other builders. The returned type is UseCase rather than ApiUseCase, and the
     * result is wrapped in LocalResponse.
     */
    override fun createSearchBoxForFileUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
    ): UseCase<BoxParams, LocalResponse<JsonObject>> {
        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        val boxApiRepository = BoxApiRepository(apiEndpoints)

        // This builder creates its own ApiEndpoints and access-token use case. One call here
        // therefore creates two endpoints instances and two token use cases for the same server
        // and credentials.
        val getMediaConnectorTokenUseCase = createGetMediaConnectorTokenUseCase(context, username, password, server)

        // The Box repository and this token use case share the endpoints created above, not the
        // ones inside getMediaConnectorTokenUseCase.
        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val baseParams = AccessTokenParams(username, password)

        return SearchBoxForFileUseCase(
            boxApiRepository,
            getMediaConnectorTokenUseCase,
            getAccessTokenUseCase,
            baseParams
        )


    }

    /**
     * Standard network wiring. Unlike most builders here, its result is a JsonArray rather than a
     * JsonObject or a list.
     */
    override fun createConfirmRemoteWipeUseCase(
        context: Context,
        username: String,
        password: String,
        server: String,
        ): ApiUseCase<ConfirmRemoteWipeParams, JsonArray> {

        val apiEndpoints: ApiEndpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)

        // The repository class is LicenseApiRepository. The remote wipe confirmation goes through
        // it using the token and credentials bound below.
        val remoteWipeApiRepository = LicenseApiRepository(apiEndpoints)

        val getAccessTokenUseCase = createGetAccessTokenUseCase(apiEndpoints, context)

        val baseParams = AccessTokenParams(username, password)

        return ConfirmRemoteWipeUseCase(remoteWipeApiRepository, getAccessTokenUseCase, baseParams)

    }


}
