/*
 * Fetches the user header from the remote use case on the IO dispatcher and, on success, runs it
 * through a processing use case, so callers get either processed header data or the remote failure
 * details.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.UserHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UserHeaderSyncStep(
    private val userHeaderUseCase: ApiUseCase<UserHeaderParams, UserHeader>,
    private val dataProcessUseCase: UseCase<UserHeader, ProcessedHeaderData>,
) : SyncStep<LocalResponse<ProcessedHeaderData>> {

    override suspend fun perform(): LocalResponse<ProcessedHeaderData> {
        // The dispatcher is fixed here rather than injected, so both use case calls are started on
        // Dispatchers.IO whatever the caller's context.
        return withContext(Dispatchers.IO) {
            // A default UserHeaderParams is built on every call.
            when (val response = userHeaderUseCase.execute(UserHeaderParams())) {
                is LocalResponse.Success -> {
                    val data = response.data
                    // The processing result is wrapped straight into Success, so this step adds no
                    // failure path for the processing step itself.
                    LocalResponse.Success(dataProcessUseCase.execute(data))
                }

                is LocalResponse.Failure -> {
                    // Message, error code, URL, HTTP code and page id are copied into a fresh
                    // Failure, so the caller sees the remote error details unchanged.
                    LocalResponse.Failure(
                        message = response.message,
                        errorCode = response.errorCode,
                        url = response.url,
                        httpCode = response.httpCode,
                        pageId = response.pageId
                    )
                }
            }
        }
    }
}
