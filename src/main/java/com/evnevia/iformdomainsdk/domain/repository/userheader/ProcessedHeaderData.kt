/*
 * Bundles the results of processing a user header into one immutable value, combining Gson-mapped
 * types from this package with plain lists and counts.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.user.User

    /**
     * Carries no Gson annotations, and configuration is its only nullable field.
     */
    data class ProcessedHeaderData(
        val userId: Long,
        val userVersion: Int,
        val profile: Profile,
        val pageLists: PageLists,
        val shouldDownloadCompanyInfo: Boolean,
        val optionListsToDownload: List<Long>,
        val recordDownloadList: List<LongArray>,
        val assignedRecordsApi: List<RecordAssignment>,
        val usersToDownload: List<Long>,
        val userGroupUsers: List<User>,
        val counts: Counts,
        val configuration: JsonObject?
    )
