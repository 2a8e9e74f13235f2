/*
 * Forwards the assignment ids, credentials and server to SyncStepHelper.removeRecordAssignments
 * and returns its result.
 */
package com.dalledor.apps.iform.core.server

import com.evnevia.iformdomainsdk.data.SyncStepHelper

internal suspend fun removeAssignmentsSuspend(
    username: String,
    password: String,
    server: String,
    assignmentIds: List<Long>
) = SyncStepHelper.removeRecordAssignments(
    username, password, server, assignmentIds
)
