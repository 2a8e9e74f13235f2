/*
 * Holds one user's header payload as read by Gson, with each property bound to an uppercase JSON
 * key through @SerializedName; identity, version and profile sit beside optional page, group,
 * option-list and record assignment lists, and the configuration stays an untyped JsonObject.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserHeader(
    @SerializedName("USER_ID")
    @Expose
    val userId: Long,

    @SerializedName("USER_VERSION")
    @Expose
    val userVersion: Int,

    @SerializedName("PROFILE")
    @Expose
    val profile: Profile,

    @SerializedName("PAGE_ASSIGNMENTS")
    @Expose
    val pageAssignments: List<PageAssignment>? = null,

    @SerializedName("PAGE_ASSIGNMENTS_VIA_GROUPS")
    @Expose
    val pageAssignmentsViaGroups: List<PageAssignment>? = null,

    @SerializedName("SUB_PAGES")
    @Expose
    val subPages: List<SubPage>? = null,

    @SerializedName("LOOKUP_PAGES")
    @Expose
    val lookupPages: List<LookupPage>? = null,

    @SerializedName("OPTIONLISTS")
    @Expose
    val optionLists: List<OptionList>? = null,

    @SerializedName("RECORD_ASSIGNMENTS")
    @Expose
    val recordAssignments: List<RecordAssignment>? = null,

    @SerializedName("USERS_ASSIGNED_TO_PAGES")
    @Expose
    val usersAssignedToPages: List<UserAssignedToPage>? = null,

    @SerializedName("USER_PAGE_DETAILS")
    @Expose
    val userPageDetails: List<UserPageDetail>? = null,

    @SerializedName("USER_GROUP_DETAILS")
    @Expose
    val userGroupDetails: List<UserGroupDetail>? = null,

    @SerializedName("PAGE_GROUP_DETAILS")
    @Expose
    val pageGroupDetails: List<PageGroupDetail>? = null,

    @SerializedName("CONFIGURATION")
    @Expose
    val configuration: JsonObject
)
