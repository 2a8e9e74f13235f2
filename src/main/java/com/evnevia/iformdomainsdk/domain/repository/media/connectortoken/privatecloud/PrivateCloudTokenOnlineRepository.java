/*
 * Declares an online Get contract from PrivateCloudParams to an ApiResponse with a
 * PrivateCloudTokenResponse, a type distinct from the locally saved PrivateCloudToken.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud;

import com.evnevia.iformdomainsdk.domain.PrivateCloudParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

public interface PrivateCloudTokenOnlineRepository extends Get<PrivateCloudParams, ApiResponse<? extends PrivateCloudTokenResponse>> {
}
