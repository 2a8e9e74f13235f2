/*
 * Signals that processing finished, passing the number of records to delete.
 */
package com.evnevia.iformdomainsdk.domain.repository;

public interface LookupCallback {
    void processingComplete(int totalRecordsToDelete);
}
