/*
 * Checks GetAccessTokenUseCase with a counting online repository and the real shared-preferences
 * repository. A fetched token is reused for the same username in any letter case, while another
 * username triggers a new fetch. A stored token older than StoredAccessToken.DURATION is replaced
 * by a fresh one.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken.AccessTokenSharedPrefsRepository
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response

/**
 * The token every SDK call fetches first: kept for its user for 45 minutes, then fetched again.
 */
@RunWith(RobolectricTestRunner::class)
class GetAccessTokenUseCaseTest {

    /**
     * Counts calls to the online repository, so token-N is the token from the N-th fetch.
     */
    private var issued = 0

    // The oauth/token side: a new token for every request.
    private val online = object : AccessTokenOnlineRepository {
        // Each call issues a new numbered token whose user info carries the lowercased username.
        override suspend fun get(params: AccessTokenParams): ApiResponse<ApiAccessToken> {
            issued++
            return ApiResponse.Success(Response.success(
                ApiAccessToken("token-$issued", "bearer", 3600, UserInfo(11, 1001, params.username.lowercase()))))
        }
    }

    /**
     * Tokens are saved in the Robolectric application's shared preferences.
     */
    private val local = AccessTokenSharedPrefsRepository(RuntimeEnvironment.getApplication())
    private val useCase = GetAccessTokenUseCase(online, local)

    /**
     * The cast fails the test if the use case returns anything other than a Success.
     */
    private suspend fun token(username: String) =
        (useCase.execute(AccessTokenParams(username, "pass")) as LocalResponse.Success).data.accessToken

    @Test
    fun theStoredTokenServesItsUserInAnyLetterCaseAndAnotherUserGetsANewOne() = runBlocking {
        assertEquals("token-1", token("alice"))
        // "Alice" gets token-1 again, with no new fetch.
        assertEquals("token-1", token("Alice"))
        // bob gets a new token, token-2, because the stored one belongs to alice.
        assertEquals("token-2", token("bob"))
        assertEquals(2, issued)
    }

    @Test
    fun aTokenOlderThan45MinutesIsFetchedAgain() = runBlocking {
        // DURATION is subtracted from currentTimeMillis, so it is in milliseconds; the extra
        // second puts the saved token just past the limit.
        val received = System.currentTimeMillis() - StoredAccessToken.DURATION - 1000
        local.save(StoredAccessToken("old-token", received, UserInfo(11, 1001, "alice")))
        // The stale token is replaced by token-1, the first fetch in this test.
        assertEquals("token-1", token("alice"))
        assertEquals(1, issued)
    }
}
