/*
 * Combines Get and Save for local PrivateCloudToken storage: a read takes PrivateCloudParams, a
 * save takes a PrivateCloudToken, and each answers with a LocalResponse wrapping a
 * PrivateCloudToken.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud;

import com.evnevia.iformdomainsdk.domain.PrivateCloudParams;
import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.Save;

public interface PrivateCloudTokenLocalRepository extends Get<PrivateCloudParams, LocalResponse<? extends PrivateCloudToken>>, Save<PrivateCloudToken, LocalResponse<? extends PrivateCloudToken>> {
}
