/*
 * Downloads users by id in concurrent batches, adds them to the supplied group users, saves the
 * combined list, then reports the saved count or the download failures. Requests run on the IO
 * dispatcher. Their results are added to the local lists only after every request has finished, so
 * those lists are never modified concurrently. Saving happens even when some batches failed.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.UserParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.user.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class UsersSyncStep(
    private val downloadUsersUseCase: ApiUseCase<UserParams, List<User>>,
    private val saveUsersUseCase: UseCase<List<User>, Int>,
    private val userIds: List<Long>,
    private val userGroupsAsUsers: List<User>
) : SyncStep<UsersResponse> {

    companion object {
        /**
         * Batch size for id chunking: 250 ids become requests of 100, 100 and 50.
         */
        private const val MAX_IDS_PER_REQUEST = 100
    }

    override suspend fun perform(): UsersResponse {
        // Users are downloaded in batches of ids, one concurrent request per batch
        val userBatches = userIds.chunked(MAX_IDS_PER_REQUEST)
        // Copied, so downloaded users can be appended without altering the constructor list.
        val users = userGroupsAsUsers.toMutableList()
        val failures = mutableListOf<LocalResponse.Failure>()

        withContext(Dispatchers.IO) {
            userBatches
                .map { ids ->
                    async { downloadUsersUseCase.execute(UserParams(ids)) }
                }
                .awaitAll()
                .map { localResponse ->
                    when (localResponse) {
                        is LocalResponse.Success -> {
                            users.addAll(localResponse.data)
                        }
                        is LocalResponse.Failure -> {
                            failures.add(localResponse)
                        }
                    }
                }
        }

        // Runs even after failures, so users from successful batches are still saved.
        val savedUsers = saveUsersUseCase.execute(users)

        return if (failures.isNotEmpty()) {
            // Repeated equal failures are reported once, and the saved count is dropped.
            UsersResponse.Error(failures.distinct())
        } else {
            UsersResponse.Success(savedUsers)
        }
    }
}
