/*
 * Lets a record upload request media deletion by field id and data type, and report when it
 * completes.
 */
package com.evnevia.iformdomainsdk.domain.repository;

public interface RecordUploadCallback {
    void callDeleteMediaIfAny(long datafieldId, long dataType);
    void uploadComplete();
}
