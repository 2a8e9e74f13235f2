/*
 * Gson maps five upper-case JSON keys onto this record; the property names drop the key prefixes,
 * so only each @SerializedName string ties a property to its key.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

    data class UserGroupDetail(
        @Expose
        @SerializedName("USERGROUP_ID")
        val id: Long,
        @Expose
        @SerializedName("USERGROUP_GROUP_ID")
        val groupId: Long,
        @Expose
        @SerializedName("USERGROUP_USER_ID")
        val userId: Long,
        @Expose
        @SerializedName("USER_GROUP_NAME")
        val groupName: String,
        @Expose
        @SerializedName("USER_GROUP_VERSION")
        val version: Int
    )
