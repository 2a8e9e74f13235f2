/*
 * Reports assigned-record download progress as a total count and a signal per processed record.
 */
package com.evnevia.iformdomainsdk.domain.repository;

public interface AssignedRecordCallback {
    void totalDownloads(int count);
    void recordProcessed();
}
