package com.evnevia.iformdomainsdk.domain.repository

/**
 * Decides whether a download should run, given a post interval; each method returns a Boolean.
 */
interface DownloadDecisionMaker {

    /**
     * Decision keyed by download type only.
     */
    suspend fun shouldDownload(postInterval: Long, downloadType: String): Boolean

    /**
     * Decision scoped to one company and table prefix.
     */
    suspend fun shouldDownload(companyId: Int, postInterval: Long, tablePrefix: String): Boolean

    suspend fun downloadCompanyInfo(companyId: Int, postInterval: Long): Boolean
}
