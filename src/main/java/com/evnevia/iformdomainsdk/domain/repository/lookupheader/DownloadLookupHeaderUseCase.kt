/*
 * Downloads a LookupHeader for the given LookupHeaderParams. execute passes through the inherited
 * tokenAndApiCall of SingleApiCall, whose base is built from the access-token use case and its
 * params. apiCall overrides the network step and queries LookupHeaderOnlineRepository.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookupheader

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class DownloadLookupHeaderUseCase(
  private val lookupHeaderOnlineRepository: LookupHeaderOnlineRepository,
  accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
  accessTokenParams: AccessTokenParams
):ApiUseCase<LookupHeaderParams, LookupHeader>,
  SingleApiCall<LookupHeaderParams, LookupHeader>(accessTokenUseCase, accessTokenParams) {

  /**
   * Override hook for SingleApiCall that returns the repository's ApiResponse unchanged, with no
   * mapping here.
   */
  override suspend fun apiCall(params: LookupHeaderParams): ApiResponse<LookupHeader> = lookupHeaderOnlineRepository.get(params)

  /**
   * The result is a LocalResponse rather than an ApiResponse, so any conversion happens inside the
   * inherited tokenAndApiCall.
   */
  override suspend fun execute(params: LookupHeaderParams): LocalResponse<LookupHeader> = tokenAndApiCall(params)
}
