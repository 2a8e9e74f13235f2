/*
 * Holds a company profile's settings, read from JSON by Gson, with each property bound to its JSON
 * key through @SerializedName and marked @Expose. The nullable properties are the keys that may be
 * absent or null. The one computed property turns the dynamic attributes back into a JSON string.
 */
package com.evnevia.iformdomainsdk.domain.repository.companyinfo

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute

/**
 * Gson fills these fields by reflection instead of through the constructor, so Kotlin's non-null
 * types are not checked while parsing. A key missing from the JSON leaves a non-null String
 * property holding null, and a primitive Int or Long property holding 0.
 */
data class CompanyInfo(
    @SerializedName("profile_id") @Expose val profileId: Long,
    @SerializedName("name") @Expose val name: String,
    @SerializedName("version") @Expose val version: Int,
    @SerializedName("title") @Expose val title: String,
    @SerializedName("homemessage") @Expose val homemessage: String,
    @SerializedName("backgroundfilepath") @Expose val backgroundfilepath: String?,
    @SerializedName("faqurl") @Expose val faqurl: String?,
    @SerializedName("homemessageurl") @Expose val homemessageurl: String?,
    @SerializedName("background_link") @Expose val backgroundLink: String?,
    @SerializedName("last_updated") @Expose val lastUpdated: String?,
    @SerializedName("app_idle_timeout") @Expose val appIdleTimeout: Int,

    @SerializedName("splash_link") @Expose val splashLink: String?,
    @SerializedName("donebutton_link") @Expose val donebuttonLink: String?,
    @SerializedName("syncbutton_link") @Expose val syncbuttonLink: String?,
    @SerializedName("base_color") @Expose val baseColor: String,
    @SerializedName("top_text_color") @Expose val topTextColor: String,
    @SerializedName("text_color") @Expose val textColor: String,
    @SerializedName("text_hl_color") @Expose val textHlColor: String,
    @SerializedName("background2_link") @Expose val background2Link: String,

    @SerializedName("rsa_pub_key") @Expose val rsaPubKey: String?,
    @SerializedName("dropbox_access_token") @Expose val dropboxAccessToken: String?,
    @SerializedName("dropbox_token_secret") @Expose val dropboxTokenSecret: String?,
    @SerializedName("dropbox_user_id") @Expose val dropboxUserId: Long,
    @SerializedName("dropbox_media") @Expose val dropboxMedia: String?,
    @SerializedName("dropbox_struct") @Expose val dropboxStruct: Int,
    @SerializedName("media_location") @Expose val mediaLocation: Int,
    @SerializedName("records_download_size") @Expose val recordsDownloadSize: Int,
    @SerializedName("addl_users_flg") @Expose val addlUsersFlg: Int,
    @SerializedName("button_text_color") @Expose val buttonTextColor: String,
    @SerializedName("show_submit_button") @Expose val showSubmitButton: Int,
    @SerializedName("enable_button_text_color") @Expose val enableButtonTextColor: Int,
    @SerializedName("signup_source") @Expose val signupSource: String?,
    @SerializedName("signup_field") @Expose val signupField: Int,
    @SerializedName("webform_flg") @Expose val webformFlg: Int,
    @SerializedName("sync_threshold") @Expose val syncThreshold: Int,
    @SerializedName("dynamic_attributes") @Expose val dynamicAttributes: List<DynamicAttribute>
) {

    // Has no backing field, so Gson leaves it out when serializing a CompanyInfo. Each read builds
    // a new Gson and serializes the list again, with nothing cached. An empty list gives "[]".
    val attributesAsJsonString: String
        get() = Gson().toJson(dynamicAttributes)
}
