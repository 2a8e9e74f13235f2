/*
 * Groups five lists of Long page ids and has no Gson annotations.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

data class PageLists(
    val allAssignedPages: List<Long>,
    val pagesToDownload: List<Long>,
    val pageAssignments: List<Long>,
    val lookupPagesToDownload: List<Long>,
    val subPagesToDownload: List<Long>
)
