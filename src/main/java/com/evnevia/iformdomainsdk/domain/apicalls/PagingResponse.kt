/*
 * One page result: either the header total with that page's items, or a failure.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

sealed class PagingResponse<out T> {
    data class Success<out T>(val totalCount: Int, val data: List<T>) : PagingResponse<T>()
    data class Error(val error: LocalResponse.Failure) : PagingResponse<Nothing>()
}
