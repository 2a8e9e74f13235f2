/*
 * Declares an online Get contract that takes MediaConnectorParams and returns an ApiResponse
 * carrying a MediaConnectorResponse, a different type from the locally stored MediaToken.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia;

import com.evnevia.iformdomainsdk.domain.MediaConnectorParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

public interface MediaConnectorTokenOnlineRepository extends Get<MediaConnectorParams, ApiResponse<? extends MediaConnectorResponse>> {
}
