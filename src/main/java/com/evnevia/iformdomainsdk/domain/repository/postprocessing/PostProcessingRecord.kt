/*
 * Pairs a data record id with an action name; the companion holds the action values and two key
 * names.
 */
package com.evnevia.iformdomainsdk.domain.repository.postprocessing

data class PostProcessingRecord(val dataRecordId: Long, val action: String) {
    companion object {
        var ACTION_REQUIRES_SERVER_POST_PROCESSING = "SERVER_POST_PROCESSING"
        var ACTION_REMOVE = "REMOVE"

        const val RECORD_ID = "RECORD_ID"
        const val ACTION = "ACTION"
    }
}
