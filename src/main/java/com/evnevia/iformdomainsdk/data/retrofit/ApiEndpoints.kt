/*
 * Declares the Retrofit service for the platform's REST API, mostly under v70/profiles/self, plus
 * one Box search call and a feedback POST to a caller-given URL. Every method is a suspend
 * function returning retrofit2.Response, so HTTP error codes arrive as unsuccessful responses to
 * inspect rather than as exceptions. Except getAccessToken and postFeedback, each call takes the
 * complete Authorization header value from its caller. Paged calls take limit and offset as query
 * parameters.
 */
package com.evnevia.iformdomainsdk.data.retrofit

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout.UserLogoutRequestBody
import com.evnevia.iformdomainsdk.domain.ApiLog
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.ApiAccessToken
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependency
import com.evnevia.iformdomainsdk.domain.repository.license.RemoteWipeConfirmation
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaConnectorResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudRequestBody
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudTokenResponse
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader
import com.evnevia.iformdomainsdk.domain.repository.userlogin.UserLoginRequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiEndpoints {

    /**
     * Form-encoded password-grant request, and one of only two calls here that send no
     * Authorization header.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun getAccessToken(
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("username") userName: String,
        @Field("password") password: String
    ): Response<ApiAccessToken>

    @GET("v70/profiles/self/company_info")
    suspend fun getCompanyInfo(
        @Header(AUTHORIZATION) authorizationHeader: String
    ): Response<CompanyInfo>

    /**
     * fields is sent as a single query value chosen by the caller; getOptionLists, getPages and
     * getLookupHeaderForPage follow the same pattern.
     */
    @GET("v70/profiles/self/users")
    suspend fun getUsers(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Query("fields") fields: String
    ): Response<List<User>>

    /**
     * Returns one page of the dependency map per call, so callers fetch further pages by advancing
     * offset.
     */
    @GET("v70/profiles/self/pages/{page_id}/dependency_map")
    suspend fun getElementDependency(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Response<List<ElementDependency>>

    @GET("v70/profiles/self/optionlists")
    suspend fun getOptionLists(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Query("fields") fields: String
    ): Response<List<OptionList>>

    /**
     * The fixed fields list is part of the path template, and Retrofit appends limit and offset
     * after it, giving for example options?fields=...&limit=50&offset=0.
     */
    @GET(
        "v70/profiles/self/optionlists/{optionlist_id}/options?" +
                "fields=label,sort_order,condition_value,jump_option_list_id,jump_option_list_index,localizations"
    )
    suspend fun getOptions(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("optionlist_id") optionListId: Long,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Response<List<Option>>

    @GET("v70/profiles/self/pages")
    suspend fun getPages(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Query("fields") fields: String
    ): Response<List<Page>>

    /**
     * Same layout as getOptions: the long fixed fields list is built into the relative URL and the
     * paging parameters are appended, so a new Element attribute has to be added to this string to
     * be returned.
     */
    @GET(
        "v70/profiles/self/pages/{page_id}/elements?" +
                "fields=version,label,description,data_type,data_size,created_date,created_by,modified_date,modified_by,widget_type,sort_order,optionlist_id,default_value,low_value,high_value,dynamic_value,is_required,condition_value,client_validation,is_disabled,reference_id_1,reference_id_2,reference_id_3,reference_id_4,reference_id_5,attachment_link,is_readonly,validation_message,is_action,smart_tbl_search,smart_tbl_search_col,is_encrypt,is_hide_typing,on_change,keyboard_type,dynamic_label,weighted_score,localizations,dynamic_attributes"
    )
    suspend fun getElements(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Response<List<Element>>


    @GET("v70/profiles/self/users/{user_id}/user_header")
    suspend fun getHeaderForUser(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("user_id") userId: Long
    ): Response<UserHeader>

    @GET("v70/profiles/self/pages/{page_id}/lookup_header")
    suspend fun getLookupHeaderForPage(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Query("fields") fields: String
    ): Response<LookupHeader>

    /**
     * Feed records and single records come back as raw JsonObject values rather than typed models,
     * leaving their parsing to callers.
     */
    @GET("v70/profiles/self/pages/{page_id}/feed")
    suspend fun getLookupRecordsForPage(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Query("fields") fields: String
    ): Response<List<JsonObject>>

    @GET("v70/profiles/self/pages/{page_id}/records/{record_id}")
    suspend fun getRecord(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Path("record_id") recordId: Long
    ): Response<JsonObject>


    @ApiLog
    @POST("v70/profiles/self/pages/{page_id}/mobile_records")
    suspend fun createRecord(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Body requestBody: List<RecordUploadBody>
    ): Response<List<JsonObject>>

    @ApiLog
    @PUT("v70/profiles/self/pages/{page_id}/mobile_records/{record_id}")
    suspend fun updateRecord(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Path("record_id") recordId: Long,
        @Body requestBody: List<RecordUploadBody>
    ): Response<List<JsonObject>>

    /**
     * The two media token calls differ in body type: a free-form JsonObject here, a typed
     * PrivateCloudRequestBody for the private cloud token.
     */
    @POST("v70/media_connector_token")
    suspend fun getMediaConnectorToken(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Body requestBody: JsonObject
    ): Response<MediaConnectorResponse>

    @POST("v70/private_cloud_token")
    suspend fun getPrivateMediaToken(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Body requestBody: PrivateCloudRequestBody
    ): Response<PrivateCloudTokenResponse>


    @POST
    suspend fun postFeedback(@Url url: String, @Body requestBody: JsonElement): Response<String>

    @POST("v70/profiles/self/pages/{page_id}/media_upload")
    suspend fun postRecordMedia(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Body requestBody: JsonObject
    ): Response<JsonObject>

    @HTTP(method = "DELETE", path = "v70/profiles/self/pages/{page_id}/media_upload", hasBody = true)
    suspend fun deleteMedia(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Body requestBody: List<JsonObject>
    ): Response<List<JsonObject>>

    @GET
    suspend fun searchBoxForFile(
        @Url url: String = "https://api.box.com/2.0/search",
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Query("fields") fields: String = "name,path_collection",
        @Query("query") query: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Response<JsonObject>

    @POST("v70/profiles/self/pages/{page_id}/trigger_posts")
    suspend fun postProcessRecord(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("page_id") pageId: Long,
        @Body requestBody: JsonObject
    ): Response<JsonObject>

    /**
     * Sends the wipe confirmations as a PUT body list and receives a raw JsonArray.
     */
    @PUT("v70/profiles/self/licenses")
    suspend fun confirmRemoteWipe(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Body requestBody: List<RemoteWipeConfirmation>
    ): Response<JsonArray>

    /**
     * A DELETE without a body, with fields passed as a query parameter.
     */
    @DELETE("v70/profiles/self/users/{user_id}/record_assignments")
    suspend fun deleteRecordAssignments(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("user_id") userId: Long,
        @Query("fields") fields: String,
    ): Response<List<JsonObject>>

    /**
     * login and logout share the same shape and differ only in path suffix and request body type.
     */
    @POST("v70/profiles/self/users/{user_id}/login")
    suspend fun login(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("user_id") userId: Long,
        @Body requestBody: UserLoginRequestBody
    ): Response<JsonObject>

    @POST("v70/profiles/self/users/{user_id}/logout")
    suspend fun logout(
        @Header(AUTHORIZATION) authorizationHeader: String,
        @Path("user_id") userId: Long,
        @Body requestBody: UserLogoutRequestBody
    ): Response<JsonObject>

    companion object {
        // Has to stay a compile-time const, because annotation arguments such as
        // @Header(AUTHORIZATION) accept only constants.
        const val AUTHORIZATION = "Authorization"
    }
}
