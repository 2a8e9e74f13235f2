/*
 * Single no-argument signal that a processing run has completed.
 */
package com.evnevia.iformdomainsdk.domain.repository;

public interface ProcessingCallback {
    void processingComplete();
}
