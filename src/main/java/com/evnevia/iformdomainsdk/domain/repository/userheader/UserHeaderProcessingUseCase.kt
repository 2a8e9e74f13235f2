package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.evnevia.iformdomainsdk.domain.repository.DownloadDecisionMaker
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.pagegroup.PageGroupLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.user.UserLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.usergroup.UserGroupLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.userpage.UserPageLocalRepository
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Processes the user header download response by orchestrating all sub-processing steps.
 */
class UserHeaderProcessingUseCase(
    internal val decisionMaker: DownloadDecisionMaker,
    private val userPageLocalRepository: UserPageLocalRepository,
    private val userGroupLocalRepository: UserGroupLocalRepository,
    private val pageGroupLocalRepository: PageGroupLocalRepository,
    private val pageLocalRepository: PageLocalRepository,
    private val userLocalRepository: UserLocalRepository,
    private val ioDispatcher: CoroutineDispatcher,
    internal val defaultDispatcher: CoroutineDispatcher
) : UseCase<UserHeader, ProcessedHeaderData> {

    override suspend fun execute(input: UserHeader): ProcessedHeaderData {
        // Runs on Dispatchers.IO rather than the injected ioDispatcher, so tests that swap the
        // dispatcher do not control this outer context.
        return withContext(Dispatchers.IO) {
            executeHeader(this@UserHeaderProcessingUseCase, input)
        }
    }

    /**
     * Entries are handled one at a time; each withContext suspends until done, so the concurrent
     * queue keeps insertion order but adds no parallelism here.
     */
    internal suspend fun determineOptionLists(header: UserHeader): List<Long> {
        val optionLists = ConcurrentLinkedQueue<Long>()

        header.optionLists?.let { headerOptionLists ->
            headerOptionLists.forEach { optionEntry ->
                withContext(ioDispatcher) {
                    addOptionListIfDownloadable(optionEntry, optionLists)
                }
            }
        }

        return optionLists.toList()
    }

    /**
     * With no page group details the ID list stays empty, so deletePageGroupsNotAssigned is called
     * with an empty list rather than skipped.
     */
    internal suspend fun determinePageGroups(header: UserHeader): Int {
        val pageGroupIds = ArrayList<Long>()
        var pageGroupUpdated = 0

        header.pageGroupDetails?.forEach { pageGroupDetail ->
            pageGroupIds.add(pageGroupDetail.id)
        }

        // Save the page group details when present
        header.pageGroupDetails?.let { pageGroups ->
            pageGroupUpdated = pageGroupLocalRepository.save(pageGroups)
        }

        // Delete page groups not assigned
        pageGroupLocalRepository.deletePageGroupsNotAssigned(pageGroupIds)

        // Number reported by save, or 0 when no details were sent.
        return pageGroupUpdated
    }

    /**
     * Collects all page IDs from the header, records which pages need download,
     * removes pages no longer assigned and resets the page structure status.
     */
    internal suspend fun determinePages(header: UserHeader): PageLists {
        // Collects all known page IDs; passed to deletePagesNotAssigned at the end.
        val allKnownPageIds = LinkedHashSet<Long>()
        // Pages that need download. Synchronized because it is written from the IO-dispatched blocks.
        val downloadLists = Collections.synchronizedSet(LinkedHashSet<Long>())
        // IDs from direct and group page assignments; a page reached both ways appears once.
        val pageAssignmentListLists = Collections.synchronizedSet(LinkedHashSet<Long>())
        val newLookupPageIds = ConcurrentLinkedQueue<Long>()
        val newSubFormPageIds = ConcurrentLinkedQueue<Long>()

        // Collect pageAssignments
        header.pageAssignments?.forEach { pageAssignment ->
            allKnownPageIds.add(pageAssignment.pageId)
            // Each assignment is processed in turn; the next one starts only after this block
            // returns.
            withContext(ioDispatcher) {
                addPageAssignmentIfDownloadable(pageAssignment, pageAssignmentListLists, downloadLists)
            }
        }

        // Collect pageAssignmentsViaGroups
        header.pageAssignmentsViaGroups?.forEach { pageAssignmentViaGroup ->
            allKnownPageIds.add(pageAssignmentViaGroup.pageId)
            withContext(ioDispatcher) {
                addPageIfDownloadable(pageAssignmentViaGroup, pageAssignmentListLists, downloadLists)
            }
        }

        // Identify new lookup pages from header
        header.lookupPages?.forEach { userLookupPageInfo ->
            allKnownPageIds.add(userLookupPageInfo.pageId)
            // Lookup pages are recorded as new here before addLookupPageIfDownloadable runs, so
            // every listed lookup page ends up in lookupPagesToDownload whatever that call decides.
            newLookupPageIds.add(userLookupPageInfo.pageId)
            withContext(ioDispatcher) {
                addLookupPageIfDownloadable(userLookupPageInfo, downloadLists)
            }
        }

        // Identify new sub-pages from header
        header.subPages?.forEach { userSubPageInfo ->
            allKnownPageIds.add(userSubPageInfo.pageId)
            withContext(ioDispatcher) {
                // Sub-pages are not passed downloadLists, so this method never adds them to the
                // download list directly.
                addSubPageIfDownloadable(userSubPageInfo, newSubFormPageIds)
            }
        }

        // Cleanup
        pageLocalRepository.deletePagesNotAssigned(allKnownPageIds.toList())
        // Runs after the delete so only pages still assigned have their structure status reset.
        pageLocalRepository.initializeAllPageStructureStatus()

        // allKnownPageIds keeps first-seen order, so allAssignedPages follows header order:
        // assignments, group assignments, lookup pages, then sub-pages.
        return PageLists(
            allAssignedPages = allKnownPageIds.toList(),
            pagesToDownload = downloadLists.toList(),
            pageAssignments = pageAssignmentListLists.toList(),
            lookupPagesToDownload = newLookupPageIds.toList(),
            subPagesToDownload = newSubFormPageIds.toList()
        )
    }

    /**
     * Each row is [recordId, pageId, hasLookup, topPageId, topRecordId, 0]; for example a record 7
     * on page 3 with lookup "N" and top page 1, top record 2 gives [7, 3, 0, 1, 2, 0].
     */
    internal suspend fun determineRecordAssignments(header: UserHeader): List<LongArray> {
        val recordAssignmentLists = mutableListOf<LongArray>()

        // Process record assignments
        header.recordAssignments?.forEach { recordAssignment ->
            val pageId = recordAssignment.serverRecordPageId

            // Only the exact value "N" means no lookup; any other value, including an empty one,
            // maps to 1.
            recordAssignment.assignedRecords.forEach { assignedRecord ->
                val hasLookupArray = if (assignedRecord.serverRecordLookup == "N") 0L else 1L

                recordAssignmentLists.add(
                    longArrayOf(
                        assignedRecord.serverRecordId,
                        pageId,
                        hasLookupArray,
                        assignedRecord.serverRecordTopPageId,
                        assignedRecord.serverRecordTopRecordId,
                        0L
                    )
                )
            }
        }

        return recordAssignmentLists
    }

    /**
     * An absent user group list leaves the ID list empty, so deleteUserGroupsNotAssigned still
     * runs with no IDs to keep.
     */
    internal suspend fun determineUserGroups(header: UserHeader): Int {
        val userGroupIds = ArrayList<Long>()
        var userGroupUpdated = 0

        header.userGroupDetails?.forEach { userGroupDetail ->
            userGroupIds.add(userGroupDetail.id)
        }

        // Save the user group details when present
        header.userGroupDetails?.let { userGroups ->
            userGroupUpdated = userGroupLocalRepository.save(userGroups)
        }

        // Delete user groups not assigned
        userGroupLocalRepository.deleteUserGroupsNotAssigned(userGroupIds)

        return userGroupUpdated
    }

    /**
     * Runs after the parallel steps complete; the returned value is the save count, or 0 when no
     * user page details are present.
     */
    internal suspend fun determineUserPages(header: UserHeader): Int {
        val userPageIds = ArrayList<Long>()
        var userPageUpdated = 0

        header.userPageDetails?.forEach { userPageDetail ->
            userPageIds.add(userPageDetail.id)
        }

        // Save the user page details when present
        header.userPageDetails?.let { userPages ->
            userPageUpdated = userPageLocalRepository.save(userPages)
        }

        // Delete user pages not assigned
        userPageLocalRepository.deleteUserPagesNotAssigned(userPageIds)

        return userPageUpdated
    }

    internal suspend fun determineUsers(header: UserHeader): Pair<List<Long>, List<User>> {
        // Phase 1: Build comprehensive list of all user IDs from server responses
        val allUserIds = LinkedHashSet<Long>() // No duplicates, maintains order
        // Ordered sets keep first-seen order and drop duplicates, such as a header user who is
        // also assigned to a page.
        val downloadUserIds = LinkedHashSet<Long>()
        val downloadModifiedUsers = LinkedHashSet<User>()

        // Collect users from various sources
        allUserIds += header.userId

        // Collect users assigned to pages
        header.usersAssignedToPages?.forEach { userOnPage ->
            allUserIds += userOnPage.userId
            // Only individual (non-group) users on pages are checked for download
            if (userOnPage.isGroup == 0) {
                // A user on a page is checked only by ID, with no version, so an existing user
                // that has changed on the server is not re-requested here; only the header user
                // below is compared by version.
                if (decisionMaker.shouldDownload(userOnPage.userId, "ZCUser")) {
                    downloadUserIds.add(userOnPage.userId) // New user
                }
            }
        }

        // Add header user if not exist or modified
        if (decisionMaker.shouldDownload(header.userVersion, header.userId, "ZCUser")) {
            // The header user is compared using header.userVersion, so an existing but changed
            // user is downloaded again.
            downloadUserIds.add(header.userId)
        }

        // Process Phase 2: Collect groups and user group members
        val downloadUserGroupsList = LinkedHashSet<Long>()

        header.userGroupDetails?.forEach { userGroupDetail ->
            allUserIds += userGroupDetail.groupId
            // Only non-existed or modified groups will save
            if (decisionMaker.shouldDownload(userGroupDetail.groupId, "ZCUser")) {
                // A group is stored as a User row keyed by its groupId with userGroup = 1, so
                // groups and individual users share one table and one ID space in allUserIds.
                val user = User(
                    id = userGroupDetail.groupId,  // Use groupId as userId for the group
                    username = userGroupDetail.groupName,  // Use groupName as userName
                    isActive = 1,
                    heartbeat = "",
                    isGroup = 1,  // Set isGroup to 1 for group user
                    firstName = "",
                    lastName = "",
                    email = "",
                    profileId = header.profile.id,
                    version = -1
                )
                // Group rows are built locally from the header, so they are returned as
                // ready-to-save User objects as well as being added to the download ID list.
                downloadModifiedUsers.add(user)
                downloadUserGroupsList.add(userGroupDetail.groupId)
            }
        }

        // Add group IDs to the download list
        downloadUserIds.addAll(downloadUserGroupsList)

        // Phase 3: Delete users not assigned (cleanup AFTER download decisions)
        userLocalRepository.deleteUsersNotAssigned(allUserIds.toList())

        // First holds IDs to download (page users, header user, then groups); second holds only
        // the group rows built above.
        return Pair(downloadUserIds.toList(), downloadModifiedUsers.toList())
    }
}
