/*
 * Receives the number of items that are to be processed.
 */
package com.evnevia.iformdomainsdk.domain.repository;

public interface TotalToProcessCallback {
    void total(int count);
}
