package com.evnevia.iformdomainsdk.domain.repository;

import kotlin.coroutines.Continuation;

/**
 * Decides whether a download should run, given a post interval; each method returns a Boolean
 * through its continuation.
 */
public interface DownloadDecisionMaker {

    /**
     * Decision keyed by download type only.
     */
    Object shouldDownload(long postInterval,
                          String downloadType,
                          Continuation<? super Boolean> continuation);

    /**
     * Decision scoped to one company and table prefix.
     */
    Object shouldDownload(int companyId,
                          long postInterval,
                          String tablePrefix,
                          Continuation<? super Boolean> continuation);

    Object downloadCompanyInfo(int companyId, long postInterval, Continuation<? super Boolean> continuation);
}
