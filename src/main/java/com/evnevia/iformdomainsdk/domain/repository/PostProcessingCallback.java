/*
 * Combines a total-count callback and a completion callback into one listener type.
 */
package com.evnevia.iformdomainsdk.domain.repository;

public interface PostProcessingCallback extends TotalToProcessCallback, ProcessingCallback {}
